package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

/** Stands in for Play services' DriveApi (see Drive). */
public class DriveApi {
    public static final String ACTION_OPEN = "com.google.android.gms.drive.action.OPEN";

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /** The picker: its result carries the picked file's DriveId in the extra "response_drive_id". */
    public static class OpenFileActivityBuilder {
        public IntentSender build(GoogleApiClient client) {
            return PendingIntent.getActivity(client.getContext(), 0, new Intent(ACTION_OPEN),
                    PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        }
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
