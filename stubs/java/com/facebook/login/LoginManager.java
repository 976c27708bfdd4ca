// Stand-in for the Facebook SDK (a sign-in service): log-in as the account in facebook.stub.id/.name/.email, else cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Log-in completes only for the stand-in account given by the system properties facebook.stub.id,
 * facebook.stub.name and facebook.stub.email, read at log-in; with no id set the log-in is cancelled.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /** Answers later on the main thread, as the log-in screen's result would. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String id = System.getProperty("facebook.stub.id");
        final JSONObject me = new JSONObject();
        try {
            me.put("id", id);
            me.putOpt("name", System.getProperty("facebook.stub.name"));
            me.putOpt("email", System.getProperty("facebook.stub.email"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(id)) {
                    mCallback.onCancel();
                } else {
                    AccessToken token = new AccessToken(me);
                    AccessToken.setCurrentAccessToken(token);
                    mCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
