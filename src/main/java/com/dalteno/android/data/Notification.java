/*
 * Holds one notification: an action, a dish image URL, a numeric id, a list of messages, a string
 * under uUrl and a UTC timestamp kept as a string, all parcelled for passing between Android
 * components. The action travels through writeParcelable and readParcelable, while the message
 * list goes through Java serialization. Both sides follow the same field order.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Notification implements Parcelable {

    /**
     * NotificationAction must be Parcelable, because it is written with writeParcelable rather
     * than field by field.
     */
    private NotificationAction action;
    private String dishImageUrl;
    private int id;
    private ArrayList<NotificationMessage> messages;
    private String uUrl;
    /**
     * The timestamp is kept as a string, and nothing in this class parses or checks it.
     */
    private String utcTimestamp;

    public NotificationAction getAction() {
        return action;
    }

    public void setAction(NotificationAction action) {
        this.action = action;
    }

    public String getDishImageUrl() {
        return dishImageUrl;
    }

    public void setDishImageUrl(String dishImageUrl) {
        this.dishImageUrl = dishImageUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<NotificationMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<NotificationMessage> messages) {
        this.messages = messages;
    }

    public String getuUrl() {
        return uUrl;
    }

    public void setuUrl(String uUrl) {
        this.uUrl = uUrl;
    }

    public String getUtcTimestamp() {
        return utcTimestamp;
    }

    public void setUtcTimestamp(String utcTimestamp) {
        this.utcTimestamp = utcTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags 0 writes the action with no special parcel options; a null action is stored as a
        // null marker and comes back as null.
        dest.writeParcelable(action, 0);
        dest.writeString(dishImageUrl);
        dest.writeInt(id);
        // Java serialization carries the message list, so every NotificationMessage element has to
        // be Serializable at runtime for writing to succeed.
        dest.writeSerializable(messages);
        dest.writeString(uUrl);
        dest.writeString(utcTimestamp);
    }

    public Notification() {
    }

    /**
     * Reads the six values back in write order; the int id sits between two strings, so any shift
     * in order would make the read land on the wrong data.
     */
    private Notification(Parcel in) {
        action = in.readParcelable(NotificationAction.class.getClassLoader());
        dishImageUrl = in.readString();
        id = in.readInt();
        // The unchecked cast trusts that the parcel holds a list of NotificationMessage, exactly
        // as writeToParcel put it there.
        messages = (ArrayList<NotificationMessage>) in.readSerializable();
        uUrl = in.readString();
        utcTimestamp = in.readString();
    }

    public static final Parcelable.Creator<Notification> CREATOR
            = new Parcelable.Creator<Notification>() {
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
