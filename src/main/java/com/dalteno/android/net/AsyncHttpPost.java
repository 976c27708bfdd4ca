/*
 * Posts a JSON string to a fixed URL off the main thread and hands the outcome to a
 * RequestSender.ResponseListener. doInBackground sends the body with a Bearer token read from
 * PrefUtils and returns the raw response text, storing any exception in mError instead of
 * throwing. onPostExecute then checks mError first: a failure goes to the listener's onError, and
 * otherwise the text is parsed with JsonUtils.json2Obj into mClass and passed to onResponse. The
 * URL comes from the constructor, not from the arguments given to execute.
 */
package com.dalteno.android.net;

import android.util.Log;

import com.dalteno.android.util.AsyncTask;
import com.dalteno.android.util.JsonUtils;
import com.dalteno.android.util.PrefUtils;

import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncHttpPost<T> extends AsyncTask<String, String, String> {
    private String mRequestJson;
    private String mUrl;
    private RequestSender.ResponseListener<T> mListener;
    /**
     * Raw target class for json2Obj; nothing checks it against T, so the caller must pass the
     * class that matches the listener's type.
     */
    private Class mClass;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute; it stays null on success.
     */
    private Exception mError;

    public AsyncHttpPost(String reqJson, String reqUrl, RequestSender.ResponseListener<T> listener, Class classType) {
        this.mRequestJson = reqJson;
        this.mUrl = reqUrl;
        this.mListener = listener;
        this.mClass = classType;
    }


    /**
     * arg0 is not read; the request always goes to mUrl.
     */
    @Override
    protected String doInBackground(String... arg0) {

        // Stays empty when the request throws; onPostExecute then reports mError instead.
        String result = "";

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httPost = new HttpPost(this.mUrl);
        // The token is read when the request runs, not when the task is built.
        httPost.addHeader("Authorization", MessageFormat.format("Bearer {0}", PrefUtils.getToken()));

        try {
            StringEntity se = new StringEntity(this.mRequestJson);
            httPost.setEntity(se);
            httPost.setHeader("Accept", "application/json");
            httPost.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httPost);
            // The body is read whatever the HTTP status is, so an error status with a body still
            // reaches onResponse after parsing; only a thrown exception reaches onError.
            result = EntityUtils.toString(response.getEntity());
            Log.i("createOrderResponse", result);
        } catch (Exception ex) {
            this.mError = ex;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String response) {
        // A failure goes to onError alone, here on the main thread.
        if (this.mError != null) {
            this.mListener.onError(this.mError);
            return;
        }
        T result = JsonUtils.json2Obj(response, this.mClass);
        this.mListener.onResponse(result);
    }
}
