/*
 * A topic record that can be passed in a Parcel. writeToParcel flattens its eleven fields in a
 * fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The setters let a caller change any field before the object is passed on.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A topic (a collection of picked dishes). The is* flags are 0 or 1.
 */
public class Collection implements Parcelable {

    private int id;
    private String name;
    private String description;
    private String coverId;
    private int count;
    private int followers;
    private int isFollowing;
    private int isMine;
    private int isPublic;
    private int userId;
    private String userName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverId() {
        return coverId;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(int isFollowing) {
        this.isFollowing = isFollowing;
    }

    public int getIsMine() {
        return isMine;
    }

    public void setIsMine(int isMine) {
        this.isMine = isMine;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ints and strings in field order. A Parcel stores no field names, so the Parcel
     * constructor must read them in exactly this sequence; a swapped pair such as count and
     * followers would quietly exchange their values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(coverId);
        dest.writeInt(count);
        dest.writeInt(followers);
        dest.writeInt(isFollowing);
        dest.writeInt(isMine);
        dest.writeInt(isPublic);
        dest.writeInt(userId);
        dest.writeString(userName);
    }

    /**
     * The empty constructor leaves every int at 0 and every string null until the setters fill
     * them.
     */
    public Collection() {
    }

    /**
     * Reads back in writeToParcel's order, so a new field has to be added at the same position in
     * both methods.
     */
    private Collection(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        coverId = in.readString();
        count = in.readInt();
        followers = in.readInt();
        isFollowing = in.readInt();
        isMine = in.readInt();
        isPublic = in.readInt();
        userId = in.readInt();
        userName = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild Collection objects from a Parcel;
     * newArray supplies typed arrays of them.
     */
    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
}
