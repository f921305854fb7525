/*
 * Downloads one Google Drive file, given by its DriveId, into the app cache and reports the saved
 * path. execute resolves the DriveFile and requests its metadata. The metadata callback records
 * the title and calls saveFile, which opens the contents read-only. The contents callback then
 * copies the stream to the cache under that title and notifies the listener. The title written by
 * the first callback is read by the second, so the steps must run in that order.
 */
package se.elvavia.android.helpers.cloudassets;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import se.elvavia.android.helpers.utils.FileUtilHelper;

public class GDriveDownloadFile {

    /**
     * Same value as GDriveHandler.REQUEST_CODE_OPENER, the request code the Drive file chooser is
     * started with.
     */
    public static final int REQUEST_CODE_OPENER = 2001;
    public static final String TAG = GDriveDownloadFile.class.getSimpleName();

    Context context;
    GDriveHandler gDriveHandler;
    DriveId driveId;
    DriveFile driveFile;
    /**
     * Set only by the metadata callback and used as the cache file name when the contents arrive.
     */
    String fileName;
    String fileNameWithPath;

    CloudDownloadFileListener listener;

    public GDriveDownloadFile(Context context, GDriveHandler gDriveHandler, DriveId driveId) {
        this.context = context;
        this.gDriveHandler = gDriveHandler;
        this.driveId = driveId;
    }

    /**
     * Returns at once, and results arrive later through the callbacks. The listener is read only
     * when the contents callback runs, so it must be set before then.
     */
    public void execute() {
        driveFile = Drive.DriveApi.getFile(gDriveHandler.getGoogleApiClient(), driveId);
        handleSelectedFileWithCallback(fileMetaContentsCallback);
        Log.d(TAG, "Selected file's ID: " + driveId);
    }

    public void setListener(CloudDownloadFileListener listener) {
        this.listener = listener;
    }

    /**
     * A failed metadata request is only logged: no download starts and the listener is never
     * called.
     */
    private ResultCallback<DriveResource.MetadataResult> fileMetaContentsCallback = new
            ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "Error while opening the file contents");
                    } else {
                        fileName = result.getMetadata().getTitle();
                        Log.d(TAG, "Selected file " + fileName);
                        saveFile();
                    }
                }
            };


    private void handleSelectedFileWithCallback(
            ResultCallback<DriveResource.MetadataResult> metadataResultCallback) {
        driveFile.getMetadata(gDriveHandler.getGoogleApiClient())
                .setResultCallback(metadataResultCallback);

    }

    /**
     * Read-only mode is enough because the contents are only copied, never written back.
     */
    private void saveFile() {
        driveFile.open(gDriveHandler.getGoogleApiClient(), DriveFile.MODE_READ_ONLY, null)
                .setResultCallback(driveContentsCallback);
    }

    /**
     * On success the stream is saved under the metadata title. If saving throws, the listener is
     * not called (each download is a new instance, so fileNameWithPath is still null). The stream
     * is closed and the contents discarded either way.
     */
    private ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    // A failed open is only logged and the listener is not called.
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "Error while opening the file contents");
                    } else {
                        DriveContents driveContents = result.getDriveContents();
                        InputStream is = null;
                        try {
                            is = driveContents.getInputStream();
                            fileNameWithPath = FileUtilHelper.saveToCacheAndGetCompletePath(context, fileName, is);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // closeQuietly accepts null, so even when getInputStream throws the
                            // code still reaches discard. discard releases the contents without
                            // committing any change.
                            IOUtils.closeQuietly(is);
                            driveContents.discard(gDriveHandler.getGoogleApiClient());
                        }

                        // A file that could not be saved is not handed on as a null path, which would crash the form.
                        if (listener != null && fileNameWithPath != null) {
                            listener.onFileDownloaded(fileNameWithPath);
                        }
                    }
                }
            };
}
