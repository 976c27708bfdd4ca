/*
 * Volley request that sends an optional JSON object as its body and parses the reply bytes into a
 * JSON array. Either it hands back a success carrying the reply's cache headers, or it hands back
 * a ParseError.
 */
package com.dalteno.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that sends a JSONObject body and reads a JSONArray reply.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null object becomes a null body string instead of calling toString on null.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, falling back to
            // PROTOCOL_CHARSET when none is named.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // new JSONArray throws JSONException when the body is not an array, such as a JSON
            // object, and that lands in the second catch.
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
