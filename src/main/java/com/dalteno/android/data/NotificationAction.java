/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR returns a fresh empty
 * object, so a round trip consumes no bytes.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The action of a Notification, which Notification nests as a Parcelable.
 */
public class NotificationAction implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public NotificationAction() {
    }

    public static final Parcelable.Creator<NotificationAction> CREATOR
            = new Parcelable.Creator<NotificationAction>() {
        // Reads nothing, to match the empty writeToParcel; anything that is written later must be
        // read here in the same order.
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction();
        }

        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };
}
