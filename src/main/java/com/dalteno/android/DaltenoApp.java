/*
 * Application subclass that publishes itself as a static singleton in onCreate, starts the
 * Facebook and Crashlytics SDKs, runs the version check with itself as the listener, and prepares
 * the network queue and image loader sizes. An upgrade wipes all stored preferences. A single
 * Google Analytics tracker is created on first use and shared by the three synchronized send
 * methods, which post screen views, events and e-commerce items.
 */
package com.dalteno.android;

import android.app.Application;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalteno.android.data.Models.GaTransactionItem;
import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class DaltenoApp extends Application implements VersionManager.OnAppVersionChangeListener {

    /**
     * Set in onCreate and null until then.
     */
    private static DaltenoApp INSTANCE;

    public static final DaltenoApp getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any setup below, so getInstance() returns this object from this point
        // on.
        INSTANCE = this;

        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Initialize the Fabric SDK
        Fabric.with(this, new Crashlytics());

        int currentVerionCode = DeviceUtil.getVersionCode(this);
        // The check calls back synchronously, so on an upgrade onAppUpgrade clears all preferences
        // here, before the filter type below is written; that value therefore survives the wipe.
        VersionManager.getInstance().checkVersions(currentVerionCode, this);

        // create volley request queue
        VolleyManager.getInstance(this);

        // Reads the thumbnail sizes the image fetchers are built with.
        ImageLoaderMgr.getInstance().init(this);

        PrefUtils.setFilterType(1);
    }

    @Override
    public void onAppNewInstall(int currentVersionCode) {
    }

    @Override
    public void onAppUpgrade(int oldVersionCode, int newVersionCode) {
        // Wipes every stored preference; checkVersions saves the new version code after this
        // callback returns, so the stored version is not lost.
        PrefUtils.removeAll();
    }

    @Override
    public void onAppNoChange(int currentVersionCode) {
    }

    /*
    * Google Analytics
    * */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * Created by whichever send method runs first and reused afterwards; all creation sites sit in
     * synchronized methods, so only one tracker is ever made.
     */
    private Tracker mTracker;
    public synchronized void sendTrackScreen(String screenName) {
        // A null or empty screen name sends no hit at all.
        if (TextUtils.isEmpty(screenName)) {
            return;
        }
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(PROPERTY_ID);
        }

        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public synchronized void sendTrackEvent(String category, String action, String label) {
        // Null or empty fields become empty strings, so the event is always sent, even with no
        // values.
        category = TextUtils.isEmpty(category) ? "" : category;
        action = TextUtils.isEmpty(action) ? "" : action;
        label = TextUtils.isEmpty(label) ? "" : label;

        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(PROPERTY_ID);
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public synchronized void sendItem(GaTransactionItem data) {
        // An item without an order id is dropped without being sent.
        if (StringUtil.isNullOrEmpty(data.OrderId)) {
            return;
        }
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(PROPERTY_ID);
        }

        // Set default parameters
        data.CurrencyCode = StringUtil.setDefaultValueIfNullOrEmpty(data.CurrencyCode, "USD");
        // These defaults are written back into the caller's item: the currency above falls back to
        // USD, and the name, category and SKU fall back to empty strings.
        data.ItemName = StringUtil.setDefaultValueIfNullOrEmpty(data.ItemName, "");
        data.ItemCategory = StringUtil.setDefaultValueIfNullOrEmpty(data.ItemCategory, "");
        data.Sku = StringUtil.setDefaultValueIfNullOrEmpty(data.Sku, "");

        // build transaction item
        Map<String, String> transactionItemData = new HitBuilders.ItemBuilder()
            .setTransactionId(data.OrderId)
            .setName(data.ItemName)
            .setSku(data.Sku)
            .setCategory(data.ItemCategory)
            .setPrice(data.Price)
            .setQuantity(data.Quantity)
            .setCurrencyCode(data.CurrencyCode)
        .build();

        // send item to tracker
        mTracker.send(transactionItemData);
    }
}
