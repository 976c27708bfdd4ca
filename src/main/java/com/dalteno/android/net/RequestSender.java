/*
 * Shared base for the data getters: two static helpers queue Volley requests that expect a JSON
 * object or a JSON array back, add a JSON content type and a Bearer token header, turn the reply
 * into the caller's type with JsonUtils.json2Obj, and pass it to a ResponseListener. Volley errors
 * go to the listener's onError, whose default logs the server's status and body and shows a toast
 * chosen by error class. The token is picked each time headers are built: the in-memory token from
 * DataManager when it is not empty, otherwise the one stored in PrefUtils. The subclasses only
 * call these helpers.
 */
package com.dalteno.android.net;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.R;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.util.JsonUtils;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalteno.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestSender {
    private static final String TAG = RequestSender.class.getSimpleName();

    /**
     * Sends a JSON object body but expects a JSON array reply; cls is a full Type so generic lists
     * such as ArrayList<Ingredient> can be built.
     */
    protected static <T> void sendJsonArrayRequest(String url, int method, JSONObject object,
                                                   final ResponseListener<T> listener, final Type cls) {
        LogUtil.i(TAG, "[sendJsonArrayRequest] req url = " + url);
        LogUtil.i(TAG, "[sendJsonArrayRequest] req parameters = " + object);

        Response.Listener<JSONArray> succListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // json2Obj's result is not checked against T. If cls does not match T, the failure
                // shows up in the listener's code, not here.
                T data = JsonUtils.json2Obj(response.toString(), cls);
                listener.onResponse(data);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        };

        // Volley calls getHeaders when the request is performed, so a token stored after queuing
        // is still used.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(method, url, object, succListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // e.g. when DataManager's token is empty, the header becomes "Bearer " plus the
                // PrefUtils token.
                if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
                    params.put("Authorization", "Bearer " + PrefUtils.getToken());
                } else {
                    params.put("Authorization", "Bearer " + DataManager.getInstance().getToken());
                }
                return params;
            }
        };

        VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Same flow as sendJsonArrayRequest, but the reply must be a JSON object.
     */
    protected static <T> void sendJsonRequest(String url, int method, JSONObject object,
                                              final ResponseListener<T> listener, final Type cls) {
        LogUtil.i(TAG, "[sendJsonRequest] req url = " + url);
        LogUtil.i(TAG, "[sendJsonRequest] req parameters = " + object);

        Response.Listener<JSONObject> succListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The parsed JSONObject is turned back into text and parsed again into the target
                // type.
                T data = JsonUtils.json2Obj(response.toString(), cls);
                listener.onResponse(data);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        };

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(method, url, object, succListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
                    params.put("Authorization", "Bearer " + PrefUtils.getToken());
                } else {
                    params.put("Authorization", "Bearer " + DataManager.getInstance().getToken());
                }
                return params;
            }
        };

        VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(jsonObjRequest);
    }

    /**
     * Callers must implement onResponse; onError has a default that can be overridden to add
     * handling.
     */
    public static abstract class ResponseListener<T> {
        /**
         * Uses the run-time class name, so each anonymous listener subclass logs under its own
         * name.
         */
        private String TAG = getClass().getName();

        public abstract void onResponse(T response);

        private Context mContext;

        public ResponseListener() {
            // The application context is taken once, when the listener is built, and used for
            // strings and toasts.
            mContext = DaltenoApp.getInstance();
        }

        private String getString(int resId) {
            // Returns an empty string when no context was available.
            return mContext == null ? "" : mContext.getString(resId);
        }

        /**
         * Only VolleyError is handled; other exceptions, such as those AsyncHttpPost passes in,
         * are ignored by this default.
         */
        public void onError(Exception e) {
            if (e instanceof VolleyError) {
                VolleyError error = (VolleyError) e;
                NetworkResponse response = error.networkResponse;
                // networkResponse is null when no HTTP reply arrived, so the status and body are
                // logged only for errors that had one.
                if (response != null) {
                    int statusCode = response.statusCode;
                    LogUtil.e(TAG, "[onErrorResponse] statusCode = " + statusCode);
                    byte[] data = response.data;
                    String dataString = new String(data);
                    LogUtil.e(TAG, "[onErrorResponse] dataString = " + dataString);
                    // The server's message field is only logged, never shown to the user.
                    String message = JsonUtils.getErrorMessage(dataString, "message");
                    LogUtil.e(TAG, "[onErrorResponse] message = " + message);
                }

                // The branches are tested in order, so NoConnectionError comes before its parent
                // NetworkError. An error that matches no branch shows no toast.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(mContext, getString(R.string.error_NoConnectionError), Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(mContext, getString(R.string.error_NetworkError), Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(mContext, getString(R.string.error_ServerError), Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(mContext, getString(R.string.error_AuthFailureError), Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(mContext, getString(R.string.error_ParseError), Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(mContext, getString(R.string.error_TimeoutError), Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
