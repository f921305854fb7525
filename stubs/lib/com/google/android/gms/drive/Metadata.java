package com.google.android.gms.drive;

/** Stands in for Play services' Metadata of a Drive file. */
public class Metadata {
    private final String mTitle;

    Metadata(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
