// Stand-in for the Facebook SDK (a sign-in service): the signed-in stand-in account's profile.
package com.facebook;

public class Profile {
    private static Profile sCurrent;

    private final String mId;
    private final String mName;

    Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    /** Makes the current profile from the current token's account, or clears it with no token. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        setCurrentProfile(token == null ? null
                : new Profile(token.mMe.optString("id"), token.mMe.optString("name")));
    }

    @Override
    public String toString() {
        return "Profile{id=" + mId + ", name=" + mName + "}";
    }
}
