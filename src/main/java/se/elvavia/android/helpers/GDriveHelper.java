/*
 * Opens the Google Drive chooser and downloads the chosen file, connecting the Google API client
 * first when needed. Both public methods build a new GDriveHandler. If its client is not
 * connected, they call logIn and set a listener whose onGDriveConnected carries on with the work;
 * if it is connected, they carry on at once. The download step reads a DriveId from the result
 * Intent and runs GDriveDownloadFile, which reports to the caller's listener.
 */
package se.elvavia.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.drive.DriveId;

import se.elvavia.android.helpers.cloudassets.CloudDownloadFileListener;
import se.elvavia.android.helpers.cloudassets.GDriveDownloadFile;
import se.elvavia.android.helpers.cloudassets.GDriveHandler;

public class GDriveHelper {

    public static final String TAG = GDriveHelper.class.getSimpleName();

    public static void showGDrive(final Activity activity) {
        final GDriveHandler gDriveHandler = new GDriveHandler(activity);
        if (!gDriveHandler.getGoogleApiClient().isConnected()) {
            gDriveHandler.logIn();
            // The chooser opens only when onGDriveConnected fires; until then this method has
            // nothing more to do.
            gDriveHandler.setListener(new GDriveHandler.GDriveHandlerListener() {
                @Override
                public void onGDriveConnected() {
                    showChooserActivity(gDriveHandler);
                }
            });
        } else {
            showChooserActivity(gDriveHandler);
        }
    }

    private static void showChooserActivity(GDriveHandler gDriveHandler) {
        gDriveHandler.showChooserActivity();
    }


    public static void downloadFileFromIntent(final Context context, int resultCode, final Intent data,
                                              final  CloudDownloadFileListener listener) {
        // A result code other than RESULT_OK starts no connection and no download, and the
        // listener is never called.
        if (resultCode == Activity.RESULT_OK) {
            // A new handler built from this context, separate from the one showGDrive used, so it
            // may need to connect again.
            final GDriveHandler gDriveHandler = new GDriveHandler(context);
            if (!gDriveHandler.getGoogleApiClient().isConnected()) {
                gDriveHandler.logIn();
                gDriveHandler.setListener(new GDriveHandler.GDriveHandlerListener() {
                    @Override
                    public void onGDriveConnected() {
                        downloadFile(context, gDriveHandler, data, listener);
                    }
                });
            } else {
                downloadFile(context, gDriveHandler, data, listener);
            }
        }
    }

    private static void downloadFile(final Context context, final GDriveHandler gDriveHandler, final Intent data,
                                     final CloudDownloadFileListener listener) {
        // getParcelableExtra returns null when the "response_drive_id" extra is absent, and that
        // null is passed on as it is.
        DriveId gdriveId = data.getParcelableExtra("response_drive_id");
        GDriveDownloadFile gDriveDownloadFile = new GDriveDownloadFile(context, gDriveHandler, gdriveId);
        gDriveDownloadFile.setListener(listener);
        gDriveDownloadFile.execute();
    }
}
