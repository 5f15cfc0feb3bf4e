/*
 * Carries the signed-in user's fields and can travel in a Parcel, writing all five strings in one
 * fixed order and reading them back in that order.
 */
package com.dralenia.android.incontrol.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user, as /rest/u/me gives it. locale may be null.
 */
public class UserInfo implements Parcelable {
    private String id;
    private String email;
    private String fullName;
    private String status;
    private String locale;

    public UserInfo(String id, String email, String fullName, String status, String locale) {
        this.id = id;
        this.email = email;
        this.fullName = fullName;
        this.status = status;
        this.locale = locale;
    }

    @Override
    public int describeContents() {
        // Zero because the object holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(fullName);
        dest.writeString(status);
        dest.writeString(locale);
    }

    /**
     * Android finds this static field by name to rebuild objects from a Parcel, through the
     * protected constructor below.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Reads back in the order writeToParcel wrote; readString returns null where null was written,
     * as locale may be.
     */
    protected UserInfo(Parcel in) {
        id = in.readString();
        email = in.readString();
        fullName = in.readString();
        status = in.readString();
        locale = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }
}
