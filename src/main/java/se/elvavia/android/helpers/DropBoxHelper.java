/*
 * Gets a file from Dropbox in two separate steps. showDropBox opens the Dropbox chooser and asks
 * for a direct link. Later, downloadFileFromIntent takes the Intent the chooser returned, reads
 * the link from it and hands it to LinkDriveDownloadFileTask, whose listener receives the result.
 * No state carries over between the two steps.
 */
package se.elvavia.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dropbox.chooser.android.DbxChooser;

import se.elvavia.android.helpers.cloudassets.CloudDownloadFileListener;
import se.elvavia.android.helpers.cloudassets.DropBoxHandler;
import se.elvavia.android.helpers.cloudassets.LinkDriveDownloadFileTask;

public class DropBoxHelper {

    public static final String TAG = DropBoxHelper.class.getSimpleName();

    public static void showDropBox(final Activity activity) {
        DropBoxHandler dropBoxHandler = new DropBoxHandler(activity);

        // Start a dropbox chooser
        if (!dropBoxHandler.isLoggedIn()) {
            // The chooser is launched right after this, without waiting for logIn to report back.
            dropBoxHandler.logIn();
        }
        DbxChooser.ResultType resultType = DbxChooser.ResultType.DIRECT_LINK;
        // The chooser result returns to the activity's onActivityResult under request code DBX_CHOOSER_REQUEST.
        dropBoxHandler.getChooser().forResultType(resultType).launch(activity, DropBoxHandler.DBX_CHOOSER_REQUEST);
    }

    /*
        Calls LinkDriveDownloadFileTask to download file from intent
        Runs the task in the background
     */
    public static void downloadFileFromIntent(final Context context, int resultCode, Intent data,
                                              CloudDownloadFileListener listener) {
        // Any other result code, such as RESULT_CANCELED from a dismissed chooser, starts no
        // download, and the listener is never called.
        if (resultCode == Activity.RESULT_OK) {
            // DbxChooser.Result reads the chosen file's link out of the returned Intent.
            DbxChooser.Result result = new DbxChooser.Result(data);
            Uri downloadUrl = result.getLink();
            LinkDriveDownloadFileTask asyncTask = new LinkDriveDownloadFileTask(context, downloadUrl);
            asyncTask.setListener(listener);
            asyncTask.execute();
        }
    }
}
