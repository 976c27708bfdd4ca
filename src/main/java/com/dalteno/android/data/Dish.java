/*
 * A dish post that can be passed in a Parcel. writeToParcel writes the scalar fields in
 * declaration order, then the owner and the ingredient list through Java serialization, which is
 * why both nested classes are Serializable. The private constructor reads everything back in the
 * same order.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A dish post. categoryId is the id of my collection the dish is picked into, if any.
 */
public class Dish implements Parcelable {

    private String id;
    private String fId;
    private int categoryId;
    private String name;
    private String postType;
    private String iUrl;
    private String lUrl;
    private String detailImageUrl;
    private String recipeURL;
    private String cookLevel;
    private int ingredientCount;
    private int pickCount;
    private UserInfo user;
    private ArrayList<Ingredient> ingredients;

    public String getId() {
        return id;
    }

    public String getfId() {
        return fId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getPostType() {
        return postType;
    }

    public String getiUrl() {
        return iUrl;
    }

    public String getlUrl() {
        return lUrl;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    public String getRecipeURL() {
        return recipeURL;
    }

    public String getCookLevel() {
        return cookLevel;
    }

    public int getIngredientCount() {
        return ingredientCount;
    }

    public int getPickCount() {
        return pickCount;
    }

    public UserInfo getUser() {
        return user;
    }

    public ArrayList<Ingredient> getIngredients() {
        return ingredients;
    }

    /**
     * The dish's owner.
     */
    public static class UserInfo implements Serializable {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * An ingredient named in the dish.
     */
    public static class Ingredient implements Serializable {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Returns 0 because nothing written is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings and ints go first, in the field order that the constructor repeats; changing the
        // order on one side only would misalign every later read.
        dest.writeString(id);
        dest.writeString(fId);
        dest.writeInt(categoryId);
        dest.writeString(name);
        dest.writeString(postType);
        dest.writeString(iUrl);
        dest.writeString(lUrl);
        dest.writeString(detailImageUrl);
        dest.writeString(recipeURL);
        dest.writeString(cookLevel);
        dest.writeInt(ingredientCount);
        dest.writeInt(pickCount);
        // user and ingredients go through writeSerializable, so UserInfo, Ingredient and the
        // ArrayList holding them must all be Serializable, which they are.
        dest.writeSerializable(user);
        dest.writeSerializable(ingredients);
    }

    /**
     * Lets a Dish be created with no arguments beside the private Parcel constructor; its ints
     * then stay 0 and its references null.
     */
    public Dish() {
    }

    /**
     * Each read takes the next value in the Parcel, so this sequence must match writeToParcel
     * exactly.
     */
    private Dish(Parcel in) {
        id = in.readString();
        fId = in.readString();
        categoryId = in.readInt();
        name = in.readString();
        postType = in.readString();
        iUrl = in.readString();
        lUrl = in.readString();
        detailImageUrl = in.readString();
        recipeURL = in.readString();
        cookLevel = in.readString();
        ingredientCount = in.readInt();
        pickCount = in.readInt();
        user = (UserInfo) in.readSerializable();
        // The unchecked cast relies on writeToParcel having stored an ArrayList of Ingredient at
        // this position.
        ingredients = (ArrayList<Ingredient>) in.readSerializable();
    }

    /**
     * Android reads this field by name to recreate Dish objects from a Parcel.
     */
    public static final Parcelable.Creator<Dish> CREATOR = new Parcelable.Creator<Dish>() {
        public Dish createFromParcel(Parcel in) {
            return new Dish(in);
        }

        public Dish[] newArray(int size) {
            return new Dish[size];
        }
    };
}
