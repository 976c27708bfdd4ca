/*
 * Profile, notification and push-token calls for a user. Each method puts its parameters in a map,
 * wraps it in a JSONObject and POSTs it through RequestSender.sendJsonRequest, which parses the
 * reply into UserRsp, NotificationRsp or JSONObject for the listener. getMyUserRsp sends an empty
 * body, so the request carries only the Authorization header that RequestSender adds.
 */
package com.dalteno.android.net;

import com.dalteno.android.data.NotificationRsp;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.util.ApiUtils;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MeDataGetter extends RequestSender {

    public static void getMyUserRsp(final ResponseListener<UserRsp> listener) {

        sendJsonRequest(ApiUtils.API_MY_PROFILE, Request.Method.POST, new JSONObject(),
                listener, UserRsp.class);
    }

    public static void getUserRsp(int userId, final ResponseListener<UserRsp> listener) {
        Map<String, Object> params = new HashMap<>();
        // The id is sent as a string, e.g. 42 becomes "id":"42".
        params.put("id", String.valueOf(userId));

        sendJsonRequest(ApiUtils.API_USER_PROFILE, Request.Method.POST, new JSONObject(params),
                listener, UserRsp.class);
    }

    public static void saveMyProfile(final UserRsp data, final ResponseListener<UserRsp> listener) {
        Map<String, Object> params = new HashMap<>();
        // A null data object still sends the request, with an empty body {}.
        if (data != null) {
            params.put("display_name", data.getDisplay_name());
            params.put("location", data.getLocation());
            params.put("description", data.getDescription());
            params.put("site_url", data.getSite_url());
            params.put("enable_location", data.getEnable_location());
        }

        sendJsonRequest(ApiUtils.API_SAVE_PROFILE, Request.Method.POST, new JSONObject(params),
                listener, UserRsp.class);
    }

    public static void getMyNotifications(int timestamp, final ResponseListener<NotificationRsp> listener) {
        Map<String, Object> params = new HashMap<>();
        // The timestamp is put as an Integer, so unlike the id above it goes out as a JSON number.
        params.put("timestamp", timestamp);
        sendJsonRequest(ApiUtils.API_GET_MY_NOTIFICATIONS, Request.Method.POST, new JSONObject(params),
                listener, NotificationRsp.class);
    }

    public static void sendMyImage(String file, final ResponseListener<UserRsp> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("file", file);
        sendJsonRequest(ApiUtils.API_UPDATE_IMAGE, Request.Method.POST, new JSONObject(params),
                listener, UserRsp.class);
    }

    public static void addToken(String token, final ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<String, String>();
        // addToken and deactivateToken send the same body shape and differ only in endpoint.
        params.put("token", token);

        sendJsonRequest(ApiUtils.API_ADD_TOKEN, Request.Method.POST, new JSONObject(params), listener, JSONObject.class);
    }

    public static void deactivateToken(String token, final ResponseListener<JSONObject> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);

        sendJsonRequest(ApiUtils.API_DEACTIVATE_TOKEN, Request.Method.POST, new JSONObject(params), listener, JSONObject.class);
    }
}
