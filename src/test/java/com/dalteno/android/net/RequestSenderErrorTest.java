/*
 * Checks how RequestSender.ResponseListener reports failures. The first test calls the inherited
 * onError directly, once for each Volley error class, and compares the latest toast with that
 * class's own string resource. The second test runs a real AsyncHttpPost against port 1 on the
 * loopback address and expects that request to fail. It pumps the main looper until a callback
 * arrives, then lets any late callback land, so the recorded list shows that onError alone ran,
 * and that it ran on the main thread.
 */
package com.dalteno.android.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderErrorTest {
    /**
     * The anonymous listener overrides only onResponse, so onError is the inherited one under
     * test. ShadowToast keeps the latest toast, so each call is checked on its own text.
     */
    private static void assertToast(VolleyError error, int message) {
        new RequestSender.ResponseListener<Object>() {
            @Override
            public void onResponse(Object response) {
            }
        }.onError(error);
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachKindOfErrorShowsItsOwnToast() {
        // Each line checks one mapping. A class whose toast matched the previous line's text would
        // fail only if its expected resource differs.
        assertToast(new NoConnectionError(), R.string.error_NoConnectionError);
        assertToast(new NetworkError(), R.string.error_NetworkError);
        assertToast(new ServerError(), R.string.error_ServerError);
        assertToast(new AuthFailureError(), R.string.error_AuthFailureError);
        assertToast(new ParseError(), R.string.error_ParseError);
        assertToast(new TimeoutError(), R.string.error_TimeoutError);
    }

    @Test
    public void failedPostReachesOnErrorAloneOnTheMainThread() throws Exception {
        final List<Object> got = new ArrayList<>();
        // Nothing in this test answers on port 1, so only onError should fire. It records whether
        // it ran on the main looper; onResponse records a marker string instead.
        new AsyncHttpPost<Object>("{}", "http://127.0.0.1:1/", new RequestSender.ResponseListener<Object>() {
            @Override
            public void onResponse(Object response) {
                got.add("onResponse");
            }

            @Override
            public void onError(Exception e) {
                got.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }, Object.class).execute();
        TestServer.await(() -> !got.isEmpty());
        // After the first callback, the sleep and a further idle give a second, late callback the
        // chance to run. The list must then hold exactly one true.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), got);
    }
}
