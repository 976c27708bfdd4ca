// One request to the stub server (part of the app's REST API stand-in): its JSON body, path and signed-in user.
package com.dalteno.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What a handler reads: the body's fields (a query string's too), the signed-in user (null
 * without a valid bearer token), the path past a "/*" route, and the server's own address.
 */
public class Call {
    public final StubServer server;
    public final Data data;
    public final HttpExchange exchange;
    /** The JSON body; query parameters join it as strings. Empty when there is none. */
    public final JsonObject body;
    public final String token;
    public final Data.User user;
    private final String mRest;

    Call(StubServer server, HttpExchange ex, String rest) throws IOException {
        this.server = server;
        this.data = server.data;
        this.exchange = ex;
        mRest = rest;
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
        body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                if (!body.has(k)) body.addProperty(k, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        Integer id = token == null ? null : data.tokens.get(token);
        user = id == null ? null : data.user(id);
    }

    /** The path past a "/*" route, URL-decoded (null on other routes). */
    public String rest() {
        return mRest == null ? null : URLDecoder.decode(mRest, StandardCharsets.UTF_8);
    }

    /** A field as text (numbers too); null when missing or null. */
    public String str(String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A field as a whole number, whether sent as a number or as text; def when missing or not a number. */
    public long num(String key, long def) {
        try {
            String s = str(key);
            return s == null ? def : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int num(String key, int def) {
        return (int) num(key, (long) def);
    }

    /** A field as a flag: true, 1, "true" or "1". */
    public boolean flag(String key) {
        String s = str(key);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** A field holding a JSON array of ids (numbers or text). */
    public List<Integer> ids(String key) {
        List<Integer> out = new ArrayList<>();
        JsonElement e = body.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement i : (JsonArray) e) {
                try {
                    out.add((int) Double.parseDouble(i.getAsString()));
                } catch (RuntimeException ignored) {
                    // not an id
                }
            }
        }
        return out;
    }

    /** This server's address as the client reached it, e.g. http://127.0.0.1:8080. */
    public String base() {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + server.getPort());
    }

    /** The URL of an image file (without ?preset=). */
    public String imageUrl(String id) {
        return id == null ? null : base() + "/api/asset/imagefile/" + id;
    }

    /** A field that must be there and not empty, else a 400 reply saying so. */
    public String need(String key) {
        String s = str(key);
        if (s == null || s.trim().isEmpty()) {
            throw new StubServer.Fail(400, "Missing " + key + ".");
        }
        return s.trim();
    }
}
