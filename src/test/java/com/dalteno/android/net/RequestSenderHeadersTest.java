/*
 * Runs MeDataGetter.getMyUserRsp three times, swapping a real token and a bogus one between
 * DataManager and PrefUtils, and reads the status the stub server answers. myProfileStatus clears
 * a shared field, lets the listener set it to 200 or to the error's HTTP status, and pumps the
 * main looper until it changes.
 */
package com.dalteno.android.net;

import static org.junit.Assert.assertEquals;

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
        // Runs when the test class loads, so the app's URL properties already name the stub
        // server.
        TestServer.url();
    }

    private int mStatus;

    /**
     * Zero means no reply yet. onError reads the code from the VolleyError's network response, so
     * it expects the server to have answered.
     */
    private int myProfileStatus() throws Exception {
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
        TestServer.await(() -> mStatus != 0);
        return mStatus;
    }

    @Test
    public void inMemoryTokenElseSavedOne() throws Exception {
        String token = TestServer.token("ann@example.com");
        PrefUtils.saveToken("bogus");
        DataManager.getInstance().setToken(token);
        // The in-memory token is valid and the saved one is bogus, so 200 shows the in-memory one
        // is sent.
        assertEquals(200, myProfileStatus());

        DataManager.getInstance().setToken("bogus");
        PrefUtils.saveToken(token);
        // With the roles swapped, the bogus in-memory token still wins, so the server answers 401.
        assertEquals(401, myProfileStatus());

        DataManager.getInstance().setToken(null);
        // With no in-memory token, the valid saved one is sent.
        assertEquals(200, myProfileStatus());
    }
}
