/*
 * Pairs one Collection with one Dish, as returned together in a single response, and parcels both.
 * Each member is written with writeParcelable and read back with readParcelable, so both types
 * have to be Parcelable themselves.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectionDishRsp implements Parcelable {

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public Dish getDish() {
        return dish;
    }

    public void setDish(Dish dish) {
        this.dish = dish;
    }

    private Collection collection;
    private Dish dish;

    /**
     * Relies on the toString of Collection and Dish, so a null member prints as null.
     */
    public String toString() {
        return "CollectionDishRsp{" +
                "collection=" + collection +
                ", dish=" + dish +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name ahead of the object's data, and a null collection
        // or dish is stored as a null marker that is read back as null.
        dest.writeParcelable(collection, 0);
        dest.writeParcelable(dish, 0);
    }

    public CollectionDishRsp() {
    }

    private CollectionDishRsp(Parcel in) {
        // The class loader given must be able to load the class name stored in the parcel; the
        // loaders of Collection and Dish serve for this.
        collection = in.readParcelable(Collection.class.getClassLoader());
        dish = in.readParcelable(Dish.class.getClassLoader());
    }

    public static final Parcelable.Creator<CollectionDishRsp> CREATOR
            = new Parcelable.Creator<CollectionDishRsp>() {
        public CollectionDishRsp createFromParcel(Parcel in) {
            return new CollectionDishRsp(in);
        }

        public CollectionDishRsp[] newArray(int size) {
            return new CollectionDishRsp[size];
        }
    };
}
