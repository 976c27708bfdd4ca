/*
 * Holds two banner strings, a text and a shop text, which Gson can fill from JSON and which can
 * pass between Android components as a Parcelable. writeToParcel writes both strings, and the
 * private Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BannerTexts implements Parcelable {

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the shopText
     */
    public String getShopText() {
        return shopText;
    }

    /**
     * @param shopText the shopText to set
     */
    public void setShopText(String shopText) {
        this.shopText = shopText;
    }

    private String text;

    /**
     * Gson binds the JSON key shop_text to this field; without the annotation it would match only
     * a key spelled shopText.
     */
    @SerializedName("shop_text")
    private String shopText;

    public BannerTexts() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(shopText);
    }

    public static final Parcelable.Creator<BannerTexts> CREATOR
            = new Parcelable.Creator<BannerTexts>() {
        public BannerTexts createFromParcel(Parcel in) {
            return new BannerTexts(in);
        }

        public BannerTexts[] newArray(int size) {
            return new BannerTexts[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; swapping the two reads would silently
     * exchange text and shopText.
     */
    private BannerTexts(Parcel in) {
        text = in.readString();
        shopText = in.readString();
    }
}
