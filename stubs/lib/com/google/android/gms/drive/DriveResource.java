package com.google.android.gms.drive;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Stands in for Play services' DriveResource: a file's metadata (its title: the link's last segment). */
public class DriveResource {
    final DriveId mId;

    DriveResource(DriveId id) {
        mId = id;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        final String title = mId == null ? null : Uri.parse(mId.mLink).getLastPathSegment();
        return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Metadata getMetadata() {
                return new Metadata(title);
            }

            @Override
            public Status getStatus() {
                // Success rests only on the link having a last path segment; no server is asked,
                // unlike Play services.
                return title == null ? Status.FAILURE : Status.SUCCESS;
            }
        });
    }

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
