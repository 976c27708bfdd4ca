package com.dalteno.android.net;

import static org.junit.Assert.assertEquals;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalteno.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderErrorTest {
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
        assertToast(new NoConnectionError(), R.string.error_NoConnectionError);
        assertToast(new NetworkError(), R.string.error_NetworkError);
        assertToast(new ServerError(), R.string.error_ServerError);
        assertToast(new AuthFailureError(), R.string.error_AuthFailureError);
        assertToast(new ParseError(), R.string.error_ParseError);
        assertToast(new TimeoutError(), R.string.error_TimeoutError);
    }
}
