/*
 * Gets a file from OneDrive in two steps. showOneDrive opens the OneDrive picker and asks for a
 * download link. downloadFileFromIntent turns the picker's result into a
 * LinkDriveDownloadFileTask, and the given listener receives the downloaded file. No state is
 * shared between the two steps.
 */
package se.elvavia.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.LinkType;

import se.elvavia.android.helpers.cloudassets.CloudDownloadFileListener;
import se.elvavia.android.helpers.cloudassets.LinkDriveDownloadFileTask;
import se.elvavia.android.helpers.cloudassets.OneDriveHandler;

public class OneDriveHelper {

    public static final String TAG = OneDriveHelper.class.getSimpleName();

    public static void showOneDrive(final Activity activity) {
        OneDriveHandler oneDriveHandler = new OneDriveHandler(activity);
        // The picker starts right after this, without waiting for logIn to finish.
        if (!oneDriveHandler.isLoggedIn()) {
            oneDriveHandler.logIn();
        }

        oneDriveHandler.getPicker().startPicking(activity, LinkType.DownloadLink);
    }

    // Downloads the file picked in OneDrive through its download link
    public static void downloadFileFromIntent(final Context context, int resultCode, Intent data,
                                              CloudDownloadFileListener listener) {
        // Any result code other than RESULT_OK starts no download and never calls the listener.
        if (resultCode == Activity.RESULT_OK) {
            // The picker result is read from both the result code and the Intent.
            IPickerResult result = OneDriveHandler.getPickerResult(resultCode, data);
            Uri downloadUrl = result.getLink();
            LinkDriveDownloadFileTask asyncTask = new LinkDriveDownloadFileTask(context, downloadUrl);
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }
}
