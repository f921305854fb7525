package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Stands in for Play services' DriveContents: the bytes Play services fetched for an opened file (discard: nothing to free). */
public class DriveContents {
    private final byte[] mBytes;

    DriveContents(byte[] bytes) {
        mBytes = bytes;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(mBytes);
    }

    public void discard(GoogleApiClient client) {
    }
}
