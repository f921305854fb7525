package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stands in for Play services' DriveFile. open fetches the file's bytes from its link before it answers,
 * as Play services has the contents at hand when it answers; a fetch that fails answers a failure.
 */
public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(DriveId id) {
        super(id);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        byte[] bytes = null;
        try (InputStream in = new URL(mId.mLink).openStream()) {
            bytes = IOUtils.toByteArray(in);
        } catch (IOException | RuntimeException e) {
            // answered as a failure below
        }
        final DriveContents contents = bytes == null ? null : new DriveContents(bytes);
        return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult() {
            @Override
            public DriveContents getDriveContents() {
                return contents;
            }

            @Override
            public Status getStatus() {
                return contents == null ? Status.FAILURE : Status.SUCCESS;
            }
        });
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
