/*
 * Keeps one Volley RequestQueue per process: getInstance creates it on the first call, every later
 * call returns that same queue, and addToRequestQueue passes requests to it.
 */
package com.dalteno.android;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, made on the first getInstance.
 */
public class VolleyManager {

    private static VolleyManager sInstance;

    private final RequestQueue mRequestQueue;

    private VolleyManager(Context context) {
        // The application context is used because the queue lives as long as the singleton, longer
        // than the caller that first asks for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads making the first call together cannot build two queues.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyManager(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
