package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Stands in for Play services' DriveContents: the bytes Play services fetched for an opened file. */
public class DriveContents {
    private final byte[] mBytes;

    DriveContents(byte[] bytes) {
        mBytes = bytes;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(mBytes);
    }
}
