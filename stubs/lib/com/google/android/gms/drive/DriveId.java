package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** Stands in for Play services' DriveId: here the link to the file (see Drive). */
public class DriveId implements Parcelable {
    final String mLink;

    private DriveId(String link) {
        mLink = link;
    }

    /**
     * Keeps any string unchecked, unlike Play services, which throws IllegalArgumentException on a
     * malformed one.
     */
    public static DriveId decodeFromString(String s) {
        return new DriveId(s);
    }

    public String encodeToString() {
        return mLink;
    }

    @Override
    public String toString() {
        return mLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLink);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
