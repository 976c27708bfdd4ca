/*
 * Builds request bodies for dish and post queries and sends each as a POST through
 * RequestSender.sendJsonRequest, with the reply parsed into DishRsp for the listener. Most methods
 * fill a Map<String, String>, so every value, numbers included, goes out as a JSON string.
 * getPostsMatchIngredients instead fills a JSONObject directly, so its t and index are JSON
 * numbers and ids is a JSON array.
 */
package com.dalteno.android.net;

import com.dalteno.android.data.DishRsp;
import com.dalteno.android.util.ApiUtils;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DishDataGetter extends RequestSender {
    public static void getDefaultDishList(int postType, int timeStamp, final ResponseListener<DishRsp> listener) {
        Map<String, String> params = new HashMap<>();
        // Numbers are sent as strings here, e.g. postType 3 becomes "postType":"3".
        params.put("postType",String.valueOf(postType));
        params.put("timestamp",String.valueOf(timeStamp));
        sendJsonRequest(ApiUtils.API_DISH_GETLIST, Request.Method.POST, new JSONObject(params),
                listener, DishRsp.class);
    }

    public static void getPostsMatchIngredients(int t, ArrayList<Integer> ids, int index,
                                                final ResponseListener<DishRsp> listener) {
        // build request parameters
        JSONObject params = new JSONObject();
        // The id list becomes a JSON array of numbers, e.g. [4, 9] is sent as "ids":[4,9].
        JSONArray array = new JSONArray(ids);
        try {
            params.put("ids", array);
            params.put("t", t);
            params.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonRequest(ApiUtils.API_GET_POST_THAT_MATCH_INGREDIENTS, Request.Method.POST, params,
                listener, DishRsp.class);
    }

    public static void getPostsMatchKeyword(int filterType, String keyword, int index, int searchType,
                                            final ResponseListener<DishRsp> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("t", String.valueOf(filterType));
        params.put("keyword", keyword);
        params.put("index", String.valueOf(index));
        // filterType, index and searchType are sent under the short keys t, index and s, each as a
        // string.
        params.put("s", String.valueOf(searchType));

        sendJsonRequest(ApiUtils.API_GET_POST_THAT_MATCH_KEYWORDS, Request.Method.POST,
                new JSONObject(params), listener, DishRsp.class);
    }

    public static void getCollectionDetail(int collectionId, int index,
                                           final ResponseListener<DishRsp> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(collectionId));
        params.put("index", String.valueOf(index));

        sendJsonRequest(ApiUtils.API_COLLECTION_DETAIL, Request.Method.POST,
                new JSONObject(params), listener, DishRsp.class);
    }
}
