// Stub server: the app's REST API as a small HTTP server on this machine, data in memory (see Data).
package com.dalteno.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The frame: routes each request to the endpoint an area registered, checks the bearer token,
 * and writes the reply. Handlers run one at a time, so they read and change Data freely.
 */
public class StubServer {

    /** Each area of the API registers its endpoints; one line per area. */
    private static final Area[] AREAS = {
            new AssetApi(),
            new UserApi(),
            new DishApi(),
            new TopicApi(),
            new IngredientApi(),
            new ShopApi(),
    };

    /** One area of the API (user, dish, topic, ingredient, shop...). */
    public interface Area {
        void register(StubServer server);
    }

    /** An endpoint. It returns the reply: a Reply as it is, anything else as JSON (null gives {}). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** Thrown by a handler: the reply is this status with {"message": ...}. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply that is not JSON. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class Route {
        final Handler handler;
        final boolean open;

        Route(Handler handler, boolean open) {
            this.handler = handler;
            this.open = open;
        }
    }

    public final Data data;
    final Gson mGson = new Gson();
    private final HttpServer mServer;
    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Map<String, Route> mPrefixes = new HashMap<>();

    private StubServer(int port) throws IOException {
        data = Data.load();
        for (Area area : AREAS) {
            area.register(this);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::serve);
    }

    /** Starts a server on the port (0: a free one). */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.mServer.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds an endpoint that needs a signed-in user. A path ending in "/*" takes everything under it. */
    public void on(String path, Handler handler) {
        add(path, handler, false);
    }

    /** Adds an endpoint that needs no token. */
    public void open(String path, Handler handler) {
        add(path, handler, true);
    }

    private void add(String path, Handler handler, boolean open) {
        Route route = new Route(handler, open);
        if (path.endsWith("/*")) {
            mPrefixes.put(key(path.substring(0, path.length() - 1)), route);
        } else {
            mRoutes.put(key(path), route);
        }
    }

    /** Paths match case-insensitively, with or without a closing slash. */
    private static String key(String path) {
        String p = path.toLowerCase(Locale.US);
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            Route route = mRoutes.get(key(path));
            String rest = null;
            if (route == null) {
                for (Map.Entry<String, Route> e : mPrefixes.entrySet()) {
                    if (path.toLowerCase(Locale.US).startsWith(e.getKey() + "/")) {
                        route = e.getValue();
                        rest = path.substring(e.getKey().length() + 1);
                    }
                }
            }
            if (route == null) {
                throw new Fail(404, "No such endpoint: " + path);
            }
            Call call = new Call(this, ex, rest);
            if (!route.open && call.user == null) {
                throw new Fail(401, "Sign in first.");
            }
            reply = route.handler.handle(call);
        } catch (Fail f) {
            status = f.status;
            reply = message(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = message(String.valueOf(e));
        }
        Reply r = reply instanceof Reply ? (Reply) reply : new Reply(status, "application/json; charset=utf-8",
                (reply == null ? "{}" : mGson.toJson(reply)).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** Runs on its own: port from args[0], default 8080. */
    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + s.getPort());
    }
}
