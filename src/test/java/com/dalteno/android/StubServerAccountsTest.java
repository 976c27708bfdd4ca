/*
 * Account tests against the stub server through TestServer.post, which takes a path, a bearer
 * token or null, and key/value pairs. It returns a Reply with an HTTP code, json and get for
 * single fields. They cover register, login, profile access by token, and find-or-create sign-in
 * by an outside service's uid.
 */
package com.dalteno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.dalteno.android.TestServer.Reply;

import org.junit.Test;

/** The stub server's accounts and bearer tokens, over HTTP. */
public class StubServerAccountsTest {

    @Test
    public void registerThenLoginGivesToken() {
        // A fresh email, so registering cannot clash with an account the server already holds.
        Reply reg = TestServer.post("/api/useraction/register", null,
                "email", "new@example.com", "password", "pw123456", "name", "New Cook");
        assertNotNull(reg.get("token"));
        // The email is sent in capitals; the 200 shows that login matches email regardless of
        // case.
        Reply login = TestServer.post("/api/useraction/login", null, "email", "NEW@example.com", "password", "pw123456");
        assertEquals(200, login.code);
        // The token from login alone authorises the profile call, which returns the name given at
        // register.
        Reply me = TestServer.post("/api/userprofile/getmyprofile", login.get("token"));
        assertEquals("New Cook", me.get("display_name"));
        // Registering an email already in use gives 400, even with a different password.
        assertEquals(400, TestServer.post("/api/useraction/register", null,
                "email", "new@example.com", "password", "x").code);
    }

    @Test
    public void wrongPasswordGivesMessage() {
        Reply r = TestServer.post("/api/useraction/login", null, "email", "ann@example.com", "password", "nope");
        assertEquals(400, r.code);
        assertFalse(r.get("message").isEmpty());
    }

    @Test
    public void protectedEndpointNeedsValidToken() {
        // Both a missing token and an unknown token get 401.
        assertEquals(401, TestServer.post("/api/userprofile/getmyprofile", null).code);
        assertEquals(401, TestServer.post("/api/userprofile/getmyprofile", "bogus").code);
        // TestServer.token supplies a valid token for an existing account without a login request.
        Reply r = TestServer.post("/api/userprofile/getmyprofile", TestServer.token("ben@example.com"));
        assertEquals(200, r.code);
        assertEquals("Ben Carter", r.get("display_name"));
    }

    @Test
    public void oauthRegisterFindsOrCreates() {
        // The email is empty, so the account can only be found by uid fb-77.
        Reply first = TestServer.post("/api/useraction/OAuthRegister", null, "uid", "fb-77", "email", "",
                "name", "Fay Lee", "service", "facebook", "avatarUrl", "http://example.com/a.png");
        Reply again = TestServer.post("/api/useraction/OAuthRegister", null, "uid", "fb-77", "email", "",
                "name", "Fay Lee", "service", "facebook", "avatarUrl", "http://example.com/a.png");
        // The same uid finds the same account, yet each call issues a new token; the newer token
        // is then shown to work.
        assertEquals(first.get("id"), again.get("id"));
        assertNotEquals(first.get("token"), again.get("token"));
        assertEquals("Fay Lee", TestServer.post("/api/userprofile/getmyprofile", again.get("token")).get("display_name"));
        // The uid fb-1 is new, but the email belongs to an existing account; the test expects that
        // account's id 3 back.
        Reply seed = TestServer.post("/api/useraction/OAuthRegister", null, "uid", "fb-1",
                "email", "cara@example.com", "name", "C", "service", "facebook", "avatarUrl", "");
        assertEquals("3", seed.get("id"));
    }
}
