package com.dalteno.android.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.dalteno.android.DataManager;
import com.dalteno.android.TestServer;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RequestSender sends the in-memory token, else the saved one: 200 or 401 from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RequestSenderHeadersTest {
    static {
        TestServer.url();
    }

    private int mStatus;

    private int myProfileStatus() throws InterruptedException {
        mStatus = 0;
        MeDataGetter.getMyUserRsp(new RequestSender.ResponseListener<UserRsp>() {
            @Override
            public void onResponse(UserRsp response) {
                mStatus = 200;
            }

            @Override
            public void onError(Exception e) {
                mStatus = ((VolleyError) e).networkResponse.statusCode;
            }
        });
        for (int i = 0; i < 1000 && mStatus == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return mStatus;
    }

    @Test
    public void inMemoryTokenElseSavedOne() throws Exception {
        String token = TestServer.token("ann@example.com");
        PrefUtils.saveToken("bogus");
        DataManager.getInstance().setToken(token);
        assertEquals(200, myProfileStatus());

        DataManager.getInstance().setToken("bogus");
        PrefUtils.saveToken(token);
        assertEquals(401, myProfileStatus());

        DataManager.getInstance().setToken(null);
        assertEquals(200, myProfileStatus());
    }
}
