/*
 * Shop calls for bundles, dishes, providers, banner texts, zip code coverage, delivery times, the
 * Braintree token and orders. Almost all of them build a JSON body from a string map and go
 * through RequestSender.sendJsonRequest, or sendJsonArrayRequest for the order list, with the
 * reply parsed into the named response class. newBundleOrder is the one method that uses
 * AsyncHttpPost instead.
 */
package com.dalteno.android.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalteno.android.data.BannerTexts;
import com.dalteno.android.data.BraintreeTokenRes;
import com.dalteno.android.data.BundleDish;
import com.dalteno.android.data.BundleOrderDetail;
import com.dalteno.android.data.BundleOrderRsp;
import com.dalteno.android.data.BundleProviderRsp;
import com.dalteno.android.data.BundleRsp;
import com.dalteno.android.data.DeliveryTimeRsp;
import com.dalteno.android.data.DishRsp;
import com.dalteno.android.data.Models.BundleOrderRequest;
import com.dalteno.android.data.ZipCodeAvailableRsp;
import com.dalteno.android.util.StringUtil;
import com.dalteno.android.util.ApiUtils;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopDataGetter extends RequestSender {

    /**
     * Unlike the other getters, these methods take the listener as their first argument.
     */
    public static void getBundleList(final ResponseListener<BundleRsp> listener, String postalCode, String providerId) {
        Map<String, String> params = new HashMap<>();
        // Optional filters are left out when null or empty, e.g. postalCode "" and providerId "7"
        // send {"providerId":"7"}, and with both empty the body is {}.
        if (!StringUtil.isNullOrEmpty(postalCode)) {
            params.put("zipcode", postalCode);
        }

        if (!StringUtil.isNullOrEmpty(providerId)) {
            params.put("providerId", providerId);
        }

        sendJsonRequest(ApiUtils.API_BUNDLE_GET_BUNDLE_LIST, Request.Method.POST, new JSONObject(params), listener, BundleRsp.class);
    }

    public static void getBundleDishs(final ResponseListener<DishRsp> listener, String id) {
        Map<String, String> params = new HashMap<String, String>();

        // The id is put without a check.
        params.put("id", id);

        sendJsonRequest(ApiUtils.API_BUNDLE_GET_BUNDLE_DISHS, Request.Method.POST, new JSONObject(params), listener, DishRsp.class);
    }

    public static void getDishDetails(final ResponseListener<BundleDish> listener, String dishId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("dishId", dishId);

        sendJsonRequest(ApiUtils.API_BUNDLE_GET_DISH_DETAILS, Request.Method.POST, new JSONObject(params), listener, BundleDish.class);
    }

    public static void getProviderList(final ResponseListener<BundleProviderRsp> listener) {
        // A GET with an empty body; no parameters are sent.
        sendJsonRequest(ApiUtils.API_BUNDLE_GET_PROVIDER_LIST, Request.Method.GET, new JSONObject(), listener, BundleProviderRsp.class);
    }

    public static void getBannerTexts(final ResponseListener<BannerTexts> listener) {
        Map<String, String> params = new HashMap<String, String>();

        sendJsonRequest(ApiUtils.API_GET_BANNER_TEXTS, Request.Method.GET, new JSONObject(params), listener, BannerTexts.class);
    }

    public static void zipcodeToServiceIsAvailable(final ResponseListener<ZipCodeAvailableRsp> listener, String zipcode) {
        Map<String, String> params = new HashMap<String, String>();

        // This endpoint takes the key zipCode, while getBundleList and getDeliveryTime use
        // zipcode; each key must be kept as written.
        params.put("zipCode", zipcode);

        sendJsonRequest(ApiUtils.API_BUNDLE_ZIPCODE_ABAILABLE, Request.Method.POST, new JSONObject(params), listener, ZipCodeAvailableRsp.class);
    }

    public static void getDeliveryTime(final ResponseListener<DeliveryTimeRsp> listener, String providerId, String zipcode, long localGMTOffset) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("providerId", providerId);
        params.put("zipcode", zipcode);
        // The offset is sent as a decimal string, e.g. -18000 becomes "localGMTOffset":"-18000".
        params.put("localGMTOffset", String.valueOf(localGMTOffset));

        sendJsonRequest(ApiUtils.API_BUNDLE_GET_DELIVERY_TIME, Request.Method.POST, new JSONObject(params), listener, DeliveryTimeRsp.class);
    }

    public static void getBraintreeToken(final ResponseListener<BraintreeTokenRes> listener) {
        Log.i("getBraintreeToken", ApiUtils.API_BUNDLE_GET_BRAINTREE_TOKEN);
        Map<String, String> params = new HashMap<String, String>();

        // A POST with an empty body {}; the Authorization header added by RequestSender goes with
        // it.
        sendJsonRequest(ApiUtils.API_BUNDLE_GET_BRAINTREE_TOKEN, Request.Method.POST, new JSONObject(params), listener, BraintreeTokenRes.class);
    }

    /**
     * Order creation bypasses Volley. Gson serializes the whole request, and AsyncHttpPost posts
     * it with the prefs token only. A failure reaches onError alone, on the main thread.
     */
    public static void newBundleOrder(final ResponseListener<BundleOrderRsp> listener, BundleOrderRequest postParams) {
        Gson gson = new Gson();
        // Gson writes every non-null field of the request object into the JSON body.
        String postJsonStr = gson.toJson(postParams);

        AsyncHttpPost<BundleOrderRsp> createOrderPost =
                new AsyncHttpPost<BundleOrderRsp>(postJsonStr, ApiUtils.API_BUNDLE_POST_NEW_BUNDLE_ORDER, listener, BundleOrderRsp.class);
        // The URL given to execute is not read by AsyncHttpPost; the one passed to its constructor
        // is used.
        createOrderPost.execute(ApiUtils.API_BUNDLE_POST_NEW_BUNDLE_ORDER);
    }

    public static void getBundleOrderList(final ResponseListener<ArrayList<BundleOrderDetail>> listener) {
        // The order list reply is a JSON array, so the array helper is used with a TypeToken for
        // ArrayList<BundleOrderDetail>.
        sendJsonArrayRequest(ApiUtils.API_BUNDLE_GET_BUNDLE_ORDER_LIST, Request.Method.POST, new JSONObject(), listener, new TypeToken<ArrayList<BundleOrderDetail>>() {
        }.getType());
    }
}
