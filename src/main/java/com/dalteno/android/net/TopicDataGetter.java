/*
 * Builds the app's collection-related API calls. Each static method packs its arguments into a
 * map, wraps it as the JSON body of a POST, and passes it to sendJsonRequest with the class the
 * reply should be parsed into, so the caller's ResponseListener gets a typed result.
 * removeCollection and getCoverIdList instead build a Volley JsonObjectRequest themselves: they
 * hand the raw JSONObject to the listener, attach JSON and bearer-token headers, and enqueue the
 * request on the app-wide queue. The class holds no fields, so each call is independent and its
 * result arrives asynchronously through the listener.
 */
package com.dalteno.android.net;

import android.text.TextUtils;

import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.CollectionDishRsp;
import com.dalteno.android.data.CollectionRsp;
import com.dalteno.android.data.Dish;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.ApiUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TopicDataGetter extends RequestSender {
	
	/**
	 * Unlike the other getters, this one takes the listener first and sends the timestamp as a
	 * JSON string, so a timeStamp of 1500 goes out as "1500" rather than the number 1500.
	 */
	public static void getDefaultCollections(ResponseListener<CollectionRsp> listener, int timeStamp) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timestamp", String.valueOf(timeStamp));
		sendJsonRequest(
				ApiUtils.API_COLLECTION_DEFAULT_LIST,
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionRsp.class);
	}

	public static void getMyFollowingCollections(int timeStamp, ResponseListener<CollectionRsp> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timestamp", timeStamp);
		sendJsonRequest(
				ApiUtils.API_MY_FOLLOWING_COLLECTION, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionRsp.class);
	}

	/**
	 * The body carries both the target user's id and the timestamp, for example
	 * {"id":7,"timestamp":1500}, with key order left to JSONObject.
	 */
	public static void getUserFollowingCollections(int userId, int timeStamp, ResponseListener<CollectionRsp> listener) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", userId);
		params.put("timestamp", timeStamp);
		sendJsonRequest(
				ApiUtils.API_GET_FOLLOWING_COLLECTION_FOR_USERID, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionRsp.class);

	}

	/**
	 * No parameters are added, so the request body is an empty JSON object.
	 */
	public static void getMyCollection(ResponseListener<CollectionRsp> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		sendJsonRequest(
				ApiUtils.API_MY_COLLECTION, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionRsp.class);
	}

	public static void getUserCollection(int userId, int timeStamp, ResponseListener<CollectionRsp> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timestamp", timeStamp);
		params.put("id", userId);
		sendJsonRequest(
				ApiUtils.API_GET_COLLECTION_FOR_USERID, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionRsp.class);	
	}

	/**
	 * Both arguments are dereferenced unguarded, so a null dish or collection throws before any
	 * request is sent. The dish supplies the collection's first item through both its fId and its
	 * id.
	 */
	public static void createNewCollection(Dish dish, Collection collection,
			ResponseListener<CollectionDishRsp> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("firstItemFId", dish.getfId());
		params.put("firstItemId", dish.getId());
		params.put("name", collection.getName());
		params.put("isPublic", collection.getIsPublic());
		params.put("description", collection.getDescription());

		sendJsonRequest(
				ApiUtils.API_CREATE_NEW_COLLECTION, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionDishRsp.class);	

	}

	/**
	 * Sends the collection's full editable state, including coverId, and asks for the reply to be
	 * parsed back into a Collection.
	 */
	public static void updateCollection(Collection collection,
			ResponseListener<Collection> listener) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", collection.getId());
		params.put("name", collection.getName());
		params.put("coverId", collection.getCoverId());
		params.put("isPublic", collection.getIsPublic());
		params.put("description", collection.getDescription());

		sendJsonRequest(
				ApiUtils.API_UPDATE_COLLECTION, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				Collection.class);
	}

	/**
	 * Bypasses sendJsonRequest so the listener receives the reply as an unparsed JSONObject, with
	 * Volley errors passed straight to onError.
	 */
	public static void removeCollection(int collectionId, final ResponseListener<JSONObject> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", collectionId);

        final Response.Listener<JSONObject> succListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        };

        final JsonObjectRequest jsonObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiUtils.API_REMOVE_COLLECTION,
                new JSONObject(params),
                succListener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt each time Volley asks for them, so a token that changes
                // between creating and sending the request is still picked up. This map shadows
                // the outer body map of the same name.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // fall back to the stored token when none is held in memory
                if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
                    params.put("Authorization", "Bearer " + PrefUtils.getToken());
                } else {
                    params.put("Authorization", "Bearer " + DataManager.getInstance().getToken());
                }

                return params;
            }
        };
        // The request does nothing until it is added to the shared queue; replies come back
        // through succListener and errorListener.
        VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(jsonObjRequest);

	}

	/**
	 * Follows the same hand-built request pattern as removeCollection with a different endpoint,
	 * so a change to header handling must be made in both places.
	 */
	public static void getCoverIdList(int collectionId, final ResponseListener<JSONObject> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", collectionId);

        final Response.Listener<JSONObject> succListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        };

        final JsonObjectRequest jsonObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                ApiUtils.API_GET_COLLECTION_COVERIDS,
                new JSONObject(params),
                succListener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // fall back to the stored token when none is held in memory
                if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
                    params.put("Authorization", "Bearer " + PrefUtils.getToken());
                } else {
                    params.put("Authorization", "Bearer " + DataManager.getInstance().getToken());
                }

                return params;
            }
        };
        VolleyManager.getInstance(DaltenoApp.getInstance()).addToRequestQueue(jsonObjRequest);

	}

	public static void saveCollectionPost(Dish dish, Collection collection, ResponseListener<CollectionDishRsp> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		// When dish is null the request is still sent, with an empty body. Collection is only
		// dereferenced inside this branch, so a null collection is tolerated only when dish is
		// also null.
		if (dish != null) {
			params.put("id", dish.getId());
			params.put("fid", dish.getfId());
			params.put("cid", collection.getId());
		}

		sendJsonRequest(
				ApiUtils.API_SAVE_COLLECTION_POST, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionDishRsp.class);
	}

	public static void removeCollectionPost(Dish dish, ResponseListener<CollectionDishRsp> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", dish.getId());
		// The collection id ("cid") is taken from the dish's category id, not from a Collection
		// object, so the dish must already carry the id of the collection it belongs to.
		params.put("cid", dish.getCategoryId());

		sendJsonRequest(
				ApiUtils.API_REMOVE_COLLECTION_POST, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				CollectionDishRsp.class);
	}

	/**
	 * Here the collection id is a String, so it is sent as a JSON string, whereas removeCollection
	 * and getCoverIdList send an int.
	 */
	public static void followCollection(String collectionId,
			ResponseListener<Collection> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", collectionId);

		sendJsonRequest(
				ApiUtils.API_FOLLOW_COLLECTION, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				Collection.class);
	}

	public static void unfollowCollection(String collectionId,
			ResponseListener<Collection> listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", collectionId);

		sendJsonRequest(
				ApiUtils.API_UNFOLLOW_COLLECTION, 
				Request.Method.POST,
				new JSONObject(params),
				listener,
				Collection.class);
	}

}
