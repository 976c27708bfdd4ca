/*
 * Wraps one page of Bundle results together with a provider name and a flag saying whether more
 * results exist, and carries them across Android components as a Parcelable. The list is written
 * with writeTypedList, so each Bundle is flattened by its own writeToParcel and rebuilt through
 * Bundle.CREATOR.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BundleRsp implements Parcelable {

    public BundleRsp() {
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public ArrayList<Bundle> getData() {
        return data;
    }

    public void setData(ArrayList<Bundle> data) {
        this.data = data;
    }

    private String providerName;
    private boolean hasMore;
    private ArrayList<Bundle> data;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerName);
        // The flag is stored as one byte, 1 for true and 0 for false; the constructor treats any
        // nonzero byte as true.
        dest.writeByte((byte) (hasMore ? 1 : 0));
        // Bundle is Parcelable, not Serializable
        dest.writeTypedList(data);
    }

    private BundleRsp(Parcel in) {
        providerName = in.readString();
        hasMore = in.readByte() == 0 ? false : true;
        // Pairs with writeTypedList: the stored count drives how many Bundles are rebuilt through
        // Bundle.CREATOR, and a null list that was written reads back as null.
        data = in.createTypedArrayList(Bundle.CREATOR);
    }

    public static final Parcelable.Creator<BundleRsp> CREATOR
            = new Parcelable.Creator<BundleRsp>() {
        public BundleRsp createFromParcel(Parcel in) {
            return new BundleRsp(in);
        }

        public BundleRsp[] newArray(int size) {
            return new BundleRsp[size];
        }
    };
}
