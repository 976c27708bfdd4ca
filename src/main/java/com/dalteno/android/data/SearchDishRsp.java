/*
 * Wraps a list of SearchDish results so that it can be passed between Android components as a
 * Parcelable, sending the whole list through a single Java serialization call.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchDishRsp implements Parcelable {
    public ArrayList<SearchDish> getData() {
        return data;
    }

    public void setData(ArrayList<SearchDish> data) {
        this.data = data;
    }

    private ArrayList<SearchDish> data;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole list is serialized in one step, so each SearchDish element must be
        // Serializable at runtime; a null list is written as null.
        dest.writeSerializable(data);
    }

    public SearchDishRsp() {
    }

    private SearchDishRsp(Parcel in) {
        // Unchecked cast of the deserialized list; the list is rebuilt by deserialization, and a
        // null list that was written reads back as null.
        data = (ArrayList<SearchDish>) in.readSerializable();
    }

    public static final Parcelable.Creator<SearchDishRsp> CREATOR
            = new Parcelable.Creator<SearchDishRsp>() {
        public SearchDishRsp createFromParcel(Parcel in) {
            return new SearchDishRsp(in);
        }

        public SearchDishRsp[] newArray(int size) {
            return new SearchDishRsp[size];
        }
    };
}
