// User actions and profiles of the stub server (part of the app's REST API stand-in).
package com.dalteno.stubserver;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Sign-up, log-in (e-mail or a sign-in service), forgotten password, and the profile endpoints. */
public class UserApi implements StubServer.Area {

    @Override
    public void register(StubServer server) {
        server.open("/api/useraction/login", this::login);
        server.open("/api/useraction/register", this::register);
        server.open("/api/useraction/OAuthRegister", this::oauthRegister);
        server.open("/api/useraction/Forgotpassword", this::forgotPassword);
        server.on("/api/userprofile/getmyprofile", c -> profile(c, c.user));
        server.on("/api/userprofile/getprofile", this::getProfile);
        server.on("/api/userprofile/SaveProfile", this::saveProfile);
        server.on("/api/userprofile/UpdateProfileImage", this::updateImage);
    }

    private Object login(Call c) {
        Data.User u = c.data.userByEmail(c.need("email"));
        if (u == null || u.password == null || !u.password.equals(c.str("password"))) {
            throw new StubServer.Fail(400, "Incorrect e-mail or password.");
        }
        return signedIn(c, u);
    }

    private Object register(Call c) {
        String email = c.need("email");
        String password = c.need("password");
        if (c.data.userByEmail(email) != null) {
            throw new StubServer.Fail(400, "That e-mail is already registered.");
        }
        Data.User u = newUser(c, email, c.str("name"));
        u.password = password;
        return signedIn(c, u);
    }

    /** Finds the account by service and uid, else by e-mail (linking it), else makes one. */
    private Object oauthRegister(Call c) {
        String service = c.need("service");
        String uid = c.need("uid");
        String email = c.str("email");
        Data.User found = null;
        for (Data.User u : c.data.users) {
            if (service.equalsIgnoreCase(u.service) && uid.equals(u.uid)) found = u;
        }
        if (found == null && email != null && !email.isEmpty()) {
            found = c.data.userByEmail(email);
        }
        if (found == null) {
            found = newUser(c, email, c.str("name"));
        }
        found.service = service;
        found.uid = uid;
        return signedIn(c, found);
    }

    private Object forgotPassword(Call c) {
        String email = c.need("email");
        if (c.data.userByEmail(email) == null) {
            throw new StubServer.Fail(400, "No account uses " + email + ".");
        }
        // Nothing is sent and the account is not changed: the reply only reports that a reset link
        // went to the address.
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("message", "A link to reset your password went to " + email + ".");
        return reply;
    }

    private Object getProfile(Call c) {
        Data.User u = c.data.user(c.num("id", -1));
        if (u == null) {
            throw new StubServer.Fail(404, "No such user.");
        }
        return profile(c, u);
    }

    /** Changes the fields sent; the others stay. */
    private Object saveProfile(Call c) {
        Data.User u = c.user;
        if (c.str("display_name") != null) u.name = c.str("display_name");
        if (c.str("location") != null) u.location = c.str("location");
        if (c.str("description") != null) u.description = c.str("description");
        if (c.str("site_url") != null) u.site = c.str("site_url");
        if (c.str("enable_location") != null) u.locationOn = c.num("enable_location", 0);
        return profile(c, u);
    }

    /** "file" is the picture in base64; it becomes the user's image, served at its new id. */
    private Object updateImage(Call c) {
        String file = c.need("file");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(file.substring(file.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            throw new StubServer.Fail(400, "The file is not base64.");
        }
        String id = String.valueOf(c.data.nextId());
        c.data.images.put(id, bytes);
        c.user.image = id;
        return profile(c, c.user);
    }

    private static Data.User newUser(Call c, String email, String name) {
        Data.User u = new Data.User();
        u.id = c.data.nextId();
        u.email = email;
        u.name = name != null && !name.isEmpty() ? name
                : email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : "User " + u.id;
        u.image = String.valueOf(c.data.nextId());
        c.data.users.add(u);
        return u;
    }

    /** A new bearer token for the user, with the profile. */
    private static Object signedIn(Call c, Data.User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        c.data.tokens.put(token, u.id);
        Map<String, Object> reply = profile(c, u);
        reply.put("token", token);
        return reply;
    }

    /** The profile as the app's UserRsp reads it. */
    public static Map<String, Object> profile(Call c, Data.User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", u.id);
        p.put("display_name", u.name);
        p.put("profile_image", c.imageUrl(u.image));
        p.put("location", u.location);
        p.put("description", u.description);
        p.put("site_url", u.site);
        p.put("enable_location", u.locationOn);
        return p;
    }
}
