/*
 * Stores app settings and cached objects in shared preferences, reached through getDefaultPref on
 * every call. Simple values are stored as ints or strings. Objects are turned into JSON with Gson
 * on save and parsed back on read, and a missing or empty entry reads as null. The ingredient
 * cache also keeps a version number: isIngredientRspChanged compares it with 2, and
 * updateIngredientRspVersion sets it to 2.
 */
package com.dalteno.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.data.BundleProvider;
import com.dalteno.android.data.IngredientRsp;
import com.dalteno.android.data.Models.AddressInfoModel;
import com.dalteno.android.data.Models.ContactInfoModel;
import com.dalteno.android.data.Models.CreditCardInfoModel;
import com.dalteno.android.data.UserRsp;

/**
 * All values live in one private preferences file, "dalteno_pref". Writes use apply(), so a read
 * in the same process sees the new value at once while the disk write finishes later.
 */
public class PrefUtils {
	
	private static final String TAG = PrefUtils.class.getSimpleName();
	
	private static final String PREF_NAME = "dalteno_pref";
	
	// preferences keys
	private static final String KEY_TOKEN = "token";
	private static final String KEY_CELL_TYPE = "cell_type";
	private static final String KEY_FILTE_TYPE = "filter_type";
	private static final String KEY_USER = "user";
	private static final String KEY_INGREDIENT_RSP_VERSION = "ingredient_version";
	private static final String KEY_INGREDIENT_RSP = "ingredient_rsp";
	private static final String KEY_NOTIFICATION_RSP = "notification_rsp";
	private static final String KEY_APP_VERSION = "app_version_code";
    private static final String KEY_ZIP_CODE = "zip_code";
    private static final String KEY_SHOP_TEXT = "shop_text";
    private static final String KEY_SELECTED_PROVIDER = "selected_provider";
    private static final String KEY_CONTACT_INFO = "contact_info";
    private static final String KEY_ADDRESS_INFO = "address_info";
    private static final String KEY_CREDIT_CARD_INFO = "credit_card_info";

	// types
	// ------------> 0 cell: large, 1 cell: medium, 2 cell: small(default)
	public static final int VALUE_TYPE_CELL_LARGE = 0;
	public static final int VALUE_TYPE_CELL_MEDIUM = 1;
	public static final int VALUE_TYPE_CELL_SMALL = 2;
	
	
	public static void removeAll() {
		// Clears every key, including the token, user and ingredient version, so afterwards
		// isIngredientRspChanged reports true again.
		getDefaultPref().edit().clear().apply();
	}
	
	/************************** Version operation ***********************/
	public static int getAppVersion() {
		// Returns 0 until setAppVersion has stored a value.
		return getDefaultPref().getInt(KEY_APP_VERSION, 0);
	}
	
	public static void setAppVersion(int versionCode) {
		getDefaultPref().edit().putInt(KEY_APP_VERSION, versionCode).apply();
	}
	
	/************************** Token operation ***********************/
	public static void saveToken(String token) {
		// Per SharedPreferences.Editor, passing null here has the same effect as removeToken.
		getDefaultPref().edit().putString(KEY_TOKEN, token).apply();
	}
	
	public static String getToken() {
		// Null means no token has been saved or it was removed.
		return getDefaultPref().getString(KEY_TOKEN, null);
	}
	
	public static void removeToken() {
		getDefaultPref().edit().remove(KEY_TOKEN).apply();
	}
	
	/************************** Cell type operation ***********************/
	public static void saveCellType(int type) {
		getDefaultPref().edit().putInt(KEY_CELL_TYPE, type).apply();
	}
	
	public static int getCellType() {
		return getDefaultPref().getInt(KEY_CELL_TYPE, PrefUtils.VALUE_TYPE_CELL_SMALL);
	}
	
	/************************** filter type operation ***********************/
	public static void setFilterType(int type) {
		getDefaultPref().edit().putInt(KEY_FILTE_TYPE, type).apply();
	}
	
	/************************** Filter type operation ***********************/
	public static int getFilterType() {
		// 0 is the default when no filter type has been saved.
		return getDefaultPref().getInt(KEY_FILTE_TYPE, 0);
	}
	
	/************************** User Info ***********************/
	public static void saveUser(UserRsp user) {
		// A null user is ignored and leaves any stored user in place; removeUser is the way to
		// clear it.
		if (user != null) {
			Gson gson = new Gson();
			String jsonString = gson.toJson(user);
			LogUtil.d(TAG, "[saveUser] jsonString = " + jsonString);
			getDefaultPref().edit().putString(KEY_USER, jsonString).apply();
		}
	}
	
	public static UserRsp getUser() {
		UserRsp userRsp = null;
		String jsonString = getDefaultPref().getString(KEY_USER, null);
		LogUtil.d(TAG, "[getUser] jsonString = " + jsonString);
		// A missing or empty entry gives null. Text that Gson cannot parse as a UserRsp makes
		// fromJson throw instead.
		if(!TextUtils.isEmpty(jsonString)) {
			Gson gson = new Gson();
			userRsp = gson.fromJson(jsonString, UserRsp.class);
		}
		return userRsp;
	}
	
	public static void removeUser() {
		getDefaultPref().edit().remove(KEY_USER).apply();
	}
	
	
	/**
	 * Same JSON round trip as getUser, here for the cached ingredient response.
	 */
	public static IngredientRsp getIngredientRsp() {
		IngredientRsp ingredientRsp = null;
		String jsonString = getDefaultPref().getString(KEY_INGREDIENT_RSP, null);
		LogUtil.d(TAG, "[getIngredientRsp] jsonString = " + jsonString);
		if(!TextUtils.isEmpty(jsonString)) {
			Gson gson = new Gson();
			ingredientRsp = gson.fromJson(jsonString, IngredientRsp.class);
		}
		return ingredientRsp;
	}
	
	public static void saveIngredientRsp(IngredientRsp ingredientRsp) {
		if (ingredientRsp != null) {
			Gson gson = new Gson();
			String jsonString = gson.toJson(ingredientRsp);
			LogUtil.d(TAG, "[saveIngredientRsp] jsonString = " + jsonString);
			getDefaultPref().edit().putString(KEY_INGREDIENT_RSP, jsonString).apply();
		}
	}


    public static String getZipCode(){
        return getDefaultPref().getString(KEY_ZIP_CODE,null);
    }

    public static void setZipCode(String zipCode){
        // A null zip code is skipped, so the previous value stays; only removeAll removes it.
        if(zipCode!=null){
            getDefaultPref().edit().putString(KEY_ZIP_CODE,zipCode).apply();
        }
    }

    public static String getShopText(){
        return getDefaultPref().getString(KEY_SHOP_TEXT,null);
    }

    public static void setShopText(String shopTxt){
        // As with setZipCode, null leaves the old text stored.
        if(shopTxt!=null){
            getDefaultPref().edit().putString(KEY_SHOP_TEXT,shopTxt).apply();
        }
    }

    public static BundleProvider getBundleProvider() {
        BundleProvider bundleProvider = null;
        String jsonString = getDefaultPref().getString(KEY_SELECTED_PROVIDER, null);
        LogUtil.d(TAG, "[getBundleProvider] jsonString = " + jsonString);
        // Checks emptiness with StringUtil rather than TextUtils, but like getUser, returns null
        // when no provider has been saved.
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            Gson gson = new Gson();
            bundleProvider = gson.fromJson(jsonString, BundleProvider.class);
        }
        return bundleProvider;
    }

    public static void setBundleProvider(BundleProvider bundleProvider) {
        if(bundleProvider!=null){
            Gson gson = new Gson();
            String jsonString = gson.toJson(bundleProvider);
            LogUtil.d(TAG, "[setBundleProvider] jsonString = " + jsonString);
            getDefaultPref().edit().putString(KEY_SELECTED_PROVIDER, jsonString).apply();
        }
    }

    /**
     * Contact, address and card info follow the same pattern. Each is saved as Gson JSON under its
     * own key, a null on save is ignored, and a read returns null when nothing is stored.
     */
    public static ContactInfoModel getContactInfo() {
        ContactInfoModel contactInfoModel = null;
        String jsonString = getDefaultPref().getString(KEY_CONTACT_INFO, null);
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            Gson gson = new Gson();
            contactInfoModel = gson.fromJson(jsonString, ContactInfoModel.class);
        }
        return contactInfoModel;
    }

    public static void setContactInfo(ContactInfoModel model) {
        if(model!=null) {
            Gson gson = new Gson();
            String jsonString = gson.toJson(model);
            getDefaultPref().edit().putString(KEY_CONTACT_INFO, jsonString).apply();
        }
    }

    public static AddressInfoModel getAddressInfo() {
        AddressInfoModel addressInfoModel = null;
        String jsonString = getDefaultPref().getString(KEY_ADDRESS_INFO, null);
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            Gson gson = new Gson();
            addressInfoModel = gson.fromJson(jsonString, AddressInfoModel.class);
        }
        return addressInfoModel;
    }

    public static void setAddressInfo(AddressInfoModel model) {
        if(model!=null) {
            Gson gson = new Gson();
            String jsonString = gson.toJson(model);
            getDefaultPref().edit().putString(KEY_ADDRESS_INFO, jsonString).apply();
        }
    }

    public static CreditCardInfoModel getCreditCardInfo() {
        CreditCardInfoModel creditCardInfoModel = null;
        String jsonString = getDefaultPref().getString(KEY_CREDIT_CARD_INFO, null);
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            Gson gson = new Gson();
            creditCardInfoModel = gson.fromJson(jsonString, CreditCardInfoModel.class);
        }
        return creditCardInfoModel;
    }

    public static void setCreditCardInfo(CreditCardInfoModel model) {
        if(model!=null) {
            Gson gson = new Gson();
            String jsonString = gson.toJson(model);
            getDefaultPref().edit().putString(KEY_CREDIT_CARD_INFO, jsonString).apply();
        }
    }

    /************************** Ingredient cache version ***********************/
	public static boolean isIngredientRspChanged() {
		// A missing version reads as 0, so a fresh install reports a change. Once
		// updateIngredientRspVersion writes 2, this returns false until the number here is raised.
		int localVersion = getDefaultPref().getInt(KEY_INGREDIENT_RSP_VERSION, 0);
		// This 2 must match the one in updateIngredientRspVersion. Raising only this one makes the
		// check report a change forever, and raising only that one means it never reports a
		// change.
		int CURRENT_INGREDIENT_RSP_VERSION = 2;
		return localVersion < CURRENT_INGREDIENT_RSP_VERSION;
	}
	
	public static void updateIngredientRspVersion() {
		int CURRENT_INGREDIENT_RSP_VERSION = 2;
		SharedPreferences pref = getDefaultPref();
		pref.edit().putInt(KEY_INGREDIENT_RSP_VERSION, CURRENT_INGREDIENT_RSP_VERSION).apply();
	}
	
	private static SharedPreferences getDefaultPref() {
		// Fetched again on each call instead of kept in a field. The system returns the same
		// SharedPreferences object for the same name within a process.
		return DaltenoApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
