package com.dalteno.android.util;

/**
 * The app's own AsyncTask type: the platform's, with its work off the main thread and
 * onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
