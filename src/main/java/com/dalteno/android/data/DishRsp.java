package com.dalteno.android.data;

import java.util.ArrayList;

/**
 * One page of dishes; stamp is the timestamp to ask for the next page with.
 */
public class DishRsp {

    private ArrayList<Dish> data;
    private int stamp;
    private boolean hasMore;

    public ArrayList<Dish> getData() {
        return data;
    }

    public int getStamp() {
        return stamp;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
