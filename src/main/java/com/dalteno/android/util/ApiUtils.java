/*
 * Holds the server addresses the app calls and builds image and recipe URLs from ids. Most API
 * constants are MAIN_URL plus a path, and the asset URLs are MAIN_IMG_URL plus a path. All of them
 * are built once when the class loads, so changing the system properties later has no effect.
 * getImageUrl fills the image format with an id and appends a preset query. getRecipeUrl and
 * getRecipeURL build the same recipe address in two different ways.
 */
package com.dalteno.android.util;

import java.text.MessageFormat;

public class ApiUtils {
    /**
     * A fixed string that the system properties do not affect, like the _RELASE and _RELEASE
     * constants below.
     */
    public static final String MAIN_URL_TEST = "http://apibundle.recipes.example";

    /**
     * Taken from the system properties dalteno.mainUrl and dalteno.imgUrl when set, so a run can
     * point the app at another server.
     */
    public static final String MAIN_URL = System.getProperty("dalteno.mainUrl", "https://api.recipes.example");
    /**
     * Static fields initialise in textual order, so this must stay above URL_IMG_FORMAT and
     * URL_RECIPE_FORMAT, which are built from it.
     */
    public static final String MAIN_IMG_URL = System.getProperty("dalteno.imgUrl", "http://api.recipes.example");

    public static final String MAIN_URL_RELASE = "https://api.recipes.example";
    public static final String MAIN_IMG_URL_RELEASE = "http://api.recipes.example";

    public static final String URL_IMG_FORMAT = MAIN_IMG_URL + "/api/asset/imagefile/%s";
    /**
     * These web page addresses point at a fixed site and do not follow MAIN_URL.
     */
    public static final String URL_DISH_PROFILE = "http://recipes.example/dishes/";
    public static final String URL_USER_PROFILE = "http://recipes.example/users/profile/";
    public static final String URL_TOPIC_PROFILE = "http://recipes.example/Topics/TopicInfo/";
    public static final String URL_POLICY = "http://recipes.example/Home/Privacy";
    public static final String URL_TERMS = "http://recipes.example/Home/Terms";
    public static final String URL_DALTENO_HOME = "http://recipes.example";

    // *** User Action *** //
    public static final String API_USER_ACTION_LOGIN = MAIN_URL + "/api/useraction/login";
    public static final String API_THIRD_PART_REGISTER = MAIN_URL + "/api/useraction/OAuthRegister";
    public static final String API_USER_ACTION_REGISTER = MAIN_URL + "/api/useraction/register";
    public static final String API_ADD_TOKEN = MAIN_URL + "/api/device/AddToken";
    public static final String API_DEACTIVATE_TOKEN = MAIN_URL + "/api/device/DeactivateToken";
    public static final String API_USER_ACTION_FORGOT_PW = MAIN_URL + "/api/useraction/Forgotpassword";
    public static final String API_USER_PROFILE = MAIN_URL + "/api/userprofile/getprofile";
    public static final String API_MY_PROFILE = MAIN_URL + "/api/userprofile/getmyprofile";
    public static final String API_UPDATE_IMAGE = MAIN_URL + "/api/userprofile/UpdateProfileImage";
    public static final String API_SAVE_PROFILE = MAIN_URL + "/api/userprofile/SaveProfile";

    // *** Collection *** //
    public static final String API_COLLECTION_DEFAULT_LIST = MAIN_URL + "/api/collection/DefaultList";
    public static final String API_COLLECTION_DETAIL = MAIN_URL + "/api/collection/GetDishesForCategoryId";
    public static final String API_SEARCH_COLLECTION = MAIN_URL + "/api/search/CollectionSearch";

    // *** Dish Action *** //
    public static final String API_SEARCH_DISH = MAIN_URL + "/api/search/DishSearch";
    // *** Dishe List *** //
    public static final String API_DISH_GETLIST = MAIN_URL + "/api/dishlist/getlist";

    // *** Post Action *** //
    public static final String API_SAVE_COLLECTION_POST = MAIN_URL + "/api/collection/savepost";
    public static final String API_REMOVE_COLLECTION_POST = MAIN_URL + "/api/collection/RemovePost";

    // *** Collection Action *** //
    public static final String API_CREATE_NEW_COLLECTION = MAIN_URL + "/api/collection/CreateNewCollection";

    // *** my Collection *** //
    public static final String API_MY_COLLECTION = MAIN_URL + "/api/collection/GetMyCollections";
    public static final String API_MY_FOLLOWING_COLLECTION = MAIN_URL + "/api/collection/GetMyFollowingCollections";
    public static final String API_UPDATE_COLLECTION = MAIN_URL + "/api/collection/UpdateCollecion";
    public static final String API_REMOVE_COLLECTION = MAIN_URL + "/api/collection/RemoveCollection";
    public static final String API_FOLLOW_COLLECTION = MAIN_URL + "/api/collection/FollowCollection";
    public static final String API_UNFOLLOW_COLLECTION = MAIN_URL + "/api/collection/UnfollowCollection";

    // *** Dish Other *** //
    public static final String API_GET_COLLECTION_FOR_USERID = MAIN_URL + "/api/collection/GetCollectionForUserId";
    public static final String API_GET_COLLECTION_COVERIDS = MAIN_URL + "/api/collection/GetCoverIdsForCollectionId";
    public static final String API_GET_FOLLOWING_COLLECTION_FOR_USERID = MAIN_URL + "/api/collection/GetFollowingCollectionsForUserId";

    // *** Report Post ***//
    public static final String API_SEND_REPORT_POST = MAIN_URL + "/api/Manage/ReportPost";

    // *** Notification ***//
    public static final String API_GET_MY_NOTIFICATIONS = MAIN_URL + "/api/NotificationList/GetMyNotifications";
    public static final String API_GET_BANNER_TEXTS = MAIN_URL + "/api/Manage/GetBannerTexts";

    // *** Search ***//
    public static final String API_GET_TOP_MATCH_INGREDIENTS =MAIN_URL +"/api/search/GetTopMatchingIngredients";
    public static final String API_GET_TRENDING_INGREDIENTS =MAIN_URL+"/api/search/GetTrendingIngredients";
    public static final String API_GET_POST_THAT_MATCH_INGREDIENTS =MAIN_URL+"/api/search/GetPostsThatMatchIngredients";
    public static final String API_GET_POST_THAT_MATCH_KEYWORDS =MAIN_URL+"/api/search/GetPostsThatMatchKeyword";

    // *** Bundle *** //
    public static final String API_BUNDLE_GET_BUNDLE_LIST = MAIN_URL + "/api/bundle/GetBundleList";
    public static final String API_BUNDLE_ZIPCODE_ABAILABLE = MAIN_URL + "/api/bundle/ZipcodeToServiceIsAvailable";
    public static final String API_BUNDLE_GET_PROVIDER_LIST = MAIN_URL + "/api/bundle/GetProviderList";
    public static final String API_BUNDLE_GET_DISH_DETAILS = MAIN_URL + "/api/bundle/GetDishDetails";
    public static final String API_BUNDLE_GET_BUNDLE_DISHS = MAIN_URL + "/api/bundle/GetBundleDishs";
    /**
     * Unlike the other API paths, this ends with a slash, so a caller can append a path segment
     * straight after it.
     */
    public static final String API_BUNDLE_GET_DELIVERY_TIME  =MAIN_URL + "/api/order/GetDeliveryTime/";
    public static final String API_BUNDLE_GET_BUNDLE_ORDER_LIST = MAIN_URL + "/api/order/GetBundleOrderList";
    public static final String API_BUNDLE_GET_BRAINTREE_TOKEN = MAIN_URL + "/api/payment/GenerateClientToken";
    public static final String API_BUNDLE_POST_NEW_BUNDLE_ORDER = MAIN_URL + "/api/order/NewBundleOrderV2";

    // ====================================================================================================
    public static final String PRESET_SIZE_S = "S";
    public static final String PRESET_SIZE_M = "M";
    public static final String PRESET_SIZE_L = "L";
    public static final String URL_RECIPE_FORMAT = MAIN_IMG_URL + "/api/asset/recipeURL/%s";

    public static final String getImageUrl(String imageId, String presetSize) {
        // The id is formatted as text, so a null id puts the literal null in the path. The preset
        // is then added, so id 42 with PRESET_SIZE_M yields .../api/asset/imagefile/42?preset=M.
        String imgUrl =  String.format(URL_IMG_FORMAT, imageId);
        return getPresetImageUrl(imgUrl, presetSize);
    }

    public static final String getRecipeUrl(String id) {
        // For a non-empty id this gives the same address as getRecipeURL, but a null id is
        // formatted as the text null instead of producing a null result.
        return String.format(URL_RECIPE_FORMAT, id);
    }

    public static String getRecipeURL(String dishId) {
        return StringUtil.isNullOrEmpty(dishId) ? null : MessageFormat.format("{0}/{1}", MAIN_IMG_URL + "/api/asset/recipeURL", dishId);
    }

    public static String getPresetImageUrl(String url, String presetSize) {
        // The size is appended as given, with no encoding. A url that already has a query gets a
        // second question mark.
        return url + "?preset=" + presetSize;
    }
}
