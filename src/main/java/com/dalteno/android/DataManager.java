/*
 * In-memory singleton holding the session token and the user's list of collections.
 * requestMyCollections starts a fetch whose response listener replaces the whole list. The other
 * methods add an entry, or replace or remove one by matching getId() with ==. isDishPicked
 * compares a dish's category id with those collection ids.
 */
package com.dalteno.android;

import android.text.TextUtils;

import com.dalteno.android.data.Collection;
import com.dalteno.android.data.CollectionRsp;
import com.dalteno.android.data.Dish;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.util.PrefUtils;

import java.util.ArrayList;

public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    private static final DataManager INSTANCE = new DataManager();
    public static DataManager getInstance() {
        return INSTANCE;
    }

    private String token;

    private ArrayList<Collection> mMyCollections = new ArrayList<>();

    private DataManager() {}

    public void requestMyCollections() {
        TopicDataGetter.getMyCollection(mMyCollectionListener);
    }

    public String getToken() {
        // When no token is held in memory (null or empty), this falls back to the one stored in
        // preferences.
        return TextUtils.isEmpty(token)?PrefUtils.getToken():token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ArrayList<Collection> getMyCollections() {
        return mMyCollections;
    }

    public void setMyCollections(ArrayList<Collection> collections) {
        // Keeps the caller's list object itself, so later add, update and remove calls also change
        // that list.
        mMyCollections = collections;
    }

    public void addMyCollections(Collection collection) {
        mMyCollections.add(collection);
    }

    /**
     * Replaces the first entry whose id matches. Nothing changes when there is no match, or when
     * the list or argument is empty or null.
     */
    public void updateMyCollections(Collection collection) {
        if(mMyCollections == null || mMyCollections.isEmpty() || collection == null) {
            return;
        }

        boolean found = false;
        int index = 0;
        for(; index < mMyCollections.size(); index++) {
            if(mMyCollections.get(index).getId() == collection.getId()) {
                found = true;
                break;
            }
        }
        if(found) {
            mMyCollections.set(index, collection);
        }
    }

    /**
     * Uses the same first-match search as updateMyCollections, but removes the entry instead of
     * replacing it.
     */
    public void removeMyCollections(Collection collection) {
        if(mMyCollections == null || mMyCollections.isEmpty()) {
            return;
        }

        boolean found = false;
        int index = 0;
        for(; index < mMyCollections.size(); index++) {
            if(mMyCollections.get(index).getId() == collection.getId()) {
                found = true;
                break;
            }
        }
        if(found) {
            mMyCollections.remove(index);
        }
    }

    /**
     * A dish counts as picked when any collection's id equals the dish's category id; a dish with
     * category 7 is picked if a collection has id 7.
     */
    public boolean isDishPicked(Dish dish) {
        if(mMyCollections == null || mMyCollections.isEmpty() || dish == null) {
            return false;
        }
        int targetCategoryId = dish.getCategoryId();
        for(Collection collection: mMyCollections) {
            if(collection != null && collection.getId() == targetCategoryId) {
                return true;
            }
        }
        return false;
    }

    /*
    * My Collection
    * */
    private RequestSender.ResponseListener<CollectionRsp> mMyCollectionListener
            = new RequestSender.ResponseListener<CollectionRsp>() {
        @Override
        public void onResponse(CollectionRsp response) {
            // Clearing first empties the old list object in place, including any list a caller got
            // from getMyCollections or passed to setMyCollections. Only after that does the field
            // point at the response data.
            mMyCollections.clear();
            mMyCollections = response.getData();
        }
    };
}
