/*
 * Builds POST requests whose JSON body comes from a string map and queues them on the shared
 * Volley queue; each public method only fills that map and calls sendRawRequest with its endpoint.
 * sendRawRequest passes the reply or the Volley error to the listener unchanged. It takes its
 * headers from headers(), which SearchDataGetter also uses.
 */
package com.dalteno.android.net;

import android.text.TextUtils;

import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.PrefUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-up, log-in and password calls. Each hands the raw reply to the listener, whose "token" the
 * caller saves.
 */
public class LoginDataGetter extends RequestSender {

    /**
     * Makes or finds the account of a user signed in through another service, such as
     * "facebook".
     */
    public static void makeOAuthRegisterRequest(String uid, String email, String name, String service,
                                                String avatarUrl, ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("email", email);
        params.put("name", name);
        params.put("service", service);
        params.put("avatarUrl", avatarUrl);
        sendRawRequest(ApiUtils.API_THIRD_PART_REGISTER, params, listener);
    }

    public static void makeLoginRequest(String email, String password, ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        // The password goes out as passed; SignupActivity trims the email but not the password.
        params.put("password", password);
        sendRawRequest(ApiUtils.API_USER_ACTION_LOGIN, params, listener);
    }

    public static void makeRegisterRequest(String email, String displayName, String password,
                                           ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        // The display name is sent under the key name, the same key the OAuth call uses.
        params.put("name", displayName);
        params.put("password", password);
        sendRawRequest(ApiUtils.API_USER_ACTION_REGISTER, params, listener);
    }

    public static void makeForgotPasswordRequest(String email, ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        sendRawRequest(ApiUtils.API_USER_ACTION_FORGOT_PW, params, listener);
    }

    /**
     * Posts params and hands the reply to the listener as it came.
     */
    static void sendRawRequest(String url, Map<String, String> params, final ResponseListener<JSONObject> listener) {
        // new JSONObject(params) copies the map into the body, so later changes to params do not
        // affect the request.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers both callbacks on the main thread, so listeners may
                        // update views directly.
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error);
                    }
                }) {
            // Volley takes custom headers through getHeaders and asks for them when the request is
            // sent, so a token saved after queuing is still picked up.
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        // getInstance is given the application object, so the queue is tied to the app rather than
        // to any one screen.
        VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(request);
    }

    /**
     * The headers RequestSender sends: JSON, and the in-memory token, else the saved one.
     */
    static Map<String, String> headers() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json; charset=utf-8");
        // TextUtils.isEmpty treats null and empty alike, so when DataManager holds no token yet,
        // the header uses the saved one.
        if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
            params.put("Authorization", "Bearer " + PrefUtils.getToken());
        } else {
            params.put("Authorization", "Bearer " + DataManager.getInstance().getToken());
        }
        return params;
    }
}
