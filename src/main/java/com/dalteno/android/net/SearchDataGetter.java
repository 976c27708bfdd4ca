/*
 * Two search calls on the shared Volley queue. searchDish reuses LoginDataGetter's JSON-object
 * request, while searchCollection builds its own request that posts a JSON object but expects a
 * JSON array back. Both send LoginDataGetter's headers and pass the reply or error to the listener
 * unchanged.
 */
package com.dalteno.android.net;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search as you type; the replies go to the listener as they came.
 */
public class SearchDataGetter extends RequestSender {

    /**
     * type 1 searches dish names, 2 hashtags. The reply's "data" holds the matching names.
     */
    public static void searchDish(String keyword, int type, ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        // The search type is sent under the key s as a string, because the body is built from a
        // map of strings.
        params.put("s", String.valueOf(type));
        LoginDataGetter.sendRawRequest(ApiUtils.API_SEARCH_DISH, params, listener);
    }

    /**
     * The reply is an array of the collections whose name matches.
     */
    public static void searchCollection(String keyword, final ResponseListener<JSONArray> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        // This JsonArrayRequest is the app's own class, which takes a JSON object body and parses
        // an array reply.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, ApiUtils.API_SEARCH_COLLECTION,
                new JSONObject(params), new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Uses the same headers as the other calls, so the bearer token goes along.
                return LoginDataGetter.headers();
            }
        };
        VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(request);
    }
}
