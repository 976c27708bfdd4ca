// Stand-in for the Facebook SDK (a sign-in service): the token of the signed-in stand-in account.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken sCurrent;

    /** What the "me" request answers for this account (id, name, email). */
    final JSONObject mMe;

    public AccessToken(JSONObject me) {
        mMe = me;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + mMe.optString("id") + "}";
    }
}
