// Stand-in for the Facebook SDK (a sign-in service): the "me" request, answered from the stand-in account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final JSONObject mMe;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(JSONObject me, GraphJSONObjectCallback callback) {
        mMe = me;
        mCallback = callback;
    }

    /** Answers the token's account; with no token the answer is null. */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken == null ? null : accessToken.mMe, callback);
    }

    /** Answers later on the main thread, as a network reply would. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(mMe, new GraphResponse(mMe));
            }
        });
    }
}
