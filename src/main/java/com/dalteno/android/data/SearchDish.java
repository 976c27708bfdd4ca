package com.dalteno.android.data;

import java.io.Serializable;

/**
 * One row of a dish search: a dish name or hashtag and how many dishes match it.
 */
public class SearchDish implements Serializable {

    private String dishName;
    private int dishCount;
    private String iUrl;

    public String getDishName() {
        return dishName;
    }

    public void setDishName(String dishName) {
        this.dishName = dishName;
    }

    public int getDishCount() {
        return dishCount;
    }

    public void setDishCount(int dishCount) {
        this.dishCount = dishCount;
    }

    public String getiUrl() {
        return iUrl;
    }

    public void setiUrl(String iUrl) {
        this.iUrl = iUrl;
    }

    public String toString() {
        return "SearchDish{dishName='" + dishName + "', dishCount=" + dishCount + ", iUrl='" + iUrl + "'}";
    }
}
