package com.dalteno.android.data;

import java.io.Serializable;

/**
 * An ingredient of the local list; icon is the image name between IngredientRsp's image path
 * parts, and d is the flag the ingredient index filters on.
 */
public class Ingredient implements Serializable {

    private int id;
    private String name;
    private String icon;
    private int d;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getD() {
        return d;
    }
}
