/*
 * A user profile that can be passed in a Parcel. writeToParcel writes its seven fields in
 * declaration order, and the private constructor, reached through CREATOR, reads them back in that
 * order. id and profile_image have only getters; the other fields also have setters.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile as the userprofile endpoints return it.
 */
public class UserRsp implements Parcelable {

    private int id;
    private String display_name;
    private String profile_image;
    private String location;
    private String description;
    private String site_url;
    /**
     * enable_location is an int rather than a boolean and goes through the Parcel with writeInt.
     */
    private int enable_location;

    public int getId() {
        return id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSite_url() {
        return site_url;
    }

    public void setSite_url(String site_url) {
        this.site_url = site_url;
    }

    public int getEnable_location() {
        return enable_location;
    }

    public void setEnable_location(int enable_location) {
        this.enable_location = enable_location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two ints frame five strings. The Parcel constructor must read them in this same sequence,
     * because a Parcel stores no keys.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(display_name);
        dest.writeString(profile_image);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(site_url);
        dest.writeInt(enable_location);
    }

    public UserRsp() {
    }

    /**
     * Reading in any other order would shift every later value into the wrong field.
     */
    private UserRsp(Parcel in) {
        id = in.readInt();
        display_name = in.readString();
        profile_image = in.readString();
        location = in.readString();
        description = in.readString();
        site_url = in.readString();
        enable_location = in.readInt();
    }

    /**
     * Android finds this field by name to rebuild UserRsp objects from a Parcel.
     */
    public static final Parcelable.Creator<UserRsp> CREATOR = new Parcelable.Creator<UserRsp>() {
        public UserRsp createFromParcel(Parcel in) {
            return new UserRsp(in);
        }

        public UserRsp[] newArray(int size) {
            return new UserRsp[size];
        }
    };
}
