package com.dalteno.android.data;

import java.util.ArrayList;

/**
 * One page of collections; stamp is the timestamp to ask for the next page with.
 */
public class CollectionRsp {

    private ArrayList<Collection> data;
    private int stamp;
    private boolean hasMore;

    public ArrayList<Collection> getData() {
        return data;
    }

    public int getStamp() {
        return stamp;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
