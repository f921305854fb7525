package se.elvavia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.helpers.DropBoxHelper;
import se.elvavia.android.helpers.GDriveHelper;
import se.elvavia.android.helpers.OneDriveHelper;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.helpers.cloudassets.CloudDownloadFileListener;
import se.elvavia.android.helpers.cloudassets.DropBoxHandler;
import se.elvavia.android.helpers.cloudassets.GDriveHandler;
import se.elvavia.android.helpers.cloudassets.OneDriveHandler;
import se.elvavia.android.helpers.utils.FileUtilHelper;
import se.elvavia.android.interfaces.FloObject;

/**
 * Base of the create forms (MeetingFragment, TodoFragment): their activity, the signed-in user
 * and the attachments picked in the form, shown in its {@code asset_attachments} view. The pickers
 * (camera, gallery, Dropbox, Google Drive, OneDrive) are started on the activity; their results come
 * back through {@link #onActivityResult}, and each file picked is added once it is on the device.
 */
public class AssetFragment extends Fragment implements CloudDownloadFileListener {
    public static final String TAG = AssetFragment.class.getSimpleName();
    /** The camera's and the gallery's request codes (the forms start them). */
    public static final int REQUEST_TAKE_PHOTO = 6103;
    public static final int REQUEST_PICK_PHOTO = 5294;

    private FloActivity mFloActivity;
    private List<AssetPath> mAddedAssets = new ArrayList<>();
    private Uri mImgUri;

    @Override
    public void onAttach(Context context) {
        // Kept before super, which calls the forms' onAttach(Activity) that already use it.
        mFloActivity = (FloActivity) context;
        super.onAttach(context);
    }

    /**
     * The hosting activity. It still answers after the dialog has closed, when the tasks the form
     * started report back.
     */
    public FloActivity getFloActivity() {
        return mFloActivity;
    }

    /**
     * The object the form edits, or null: the forms only create new ones.
     */
    public <T extends FloObject> T getFloObject(Class<T> type) {
        return null;
    }

    /** The signed-in user's id in the cloud database. */
    public String getUserId() {
        return FloUtils.Firebase.getUserId(mFloActivity);
    }

    public List<AssetPath> getAddedAssets() {
        return mAddedAssets;
    }

    public void setAddedAssets(List<AssetPath> addedAssets) {
        mAddedAssets = addedAssets;
    }

    /**
     * Shows one attachment in the form; the caller has added it to getAddedAssets().
     */
    public void addAttachment(AssetPath assetPath) {
        TextView item = new TextView(mFloActivity);
        item.setText(assetPath.getFilename());
        ((ViewGroup) getView().findViewById(R.id.asset_attachments)).addView(item);
    }

    /** Opens the Google Drive picker (connecting first when needed). */
    public void showGDrive() {
        GDriveHelper.showGDrive(mFloActivity);
    }

    /**
     * The pickers' results: the camera's photo (at getImgUri()), the gallery's picture (copied into
     * the cache) and the cloud files (fetched into the cache by the helpers, which call
     * {@link #onFileDownloaded}). A cancelled pick changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String service = pickerName(requestCode);
        if (service != null && resultCode == Activity.RESULT_OK) {
            FloAnalytics.Assets.assetsSelected(mFloActivity.getMixpanel(), service);
        } else if (service != null) {
            FloAnalytics.Assets.selectorCanceled(mFloActivity.getMixpanel(), service);
        }
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK && mImgUri != null) {
                    onFileDownloaded(mImgUri.getPath());
                }
                break;
            case REQUEST_PICK_PHOTO:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    copyToCache(data.getData());
                }
                break;
            case DropBoxHandler.DBX_CHOOSER_REQUEST:
                DropBoxHelper.downloadFileFromIntent(mFloActivity, resultCode, data, this);
                break;
            case GDriveHandler.REQUEST_CODE_OPENER:
                GDriveHelper.downloadFileFromIntent(mFloActivity, resultCode, data, this);
                break;
            case GDriveHandler.RESOLVE_CONNECTION_REQUEST_CODE:
                // Once the user has resolved the Drive sign-in, the picker opens.
                if (resultCode == Activity.RESULT_OK) {
                    showGDrive();
                }
                break;
            case OneDriveHandler.PICK_FILE_REQUEST_CODE:
                OneDriveHelper.downloadFileFromIntent(mFloActivity, resultCode, data, this);
                break;
        }
    }

    /** The picker a request code belongs to, as analytics names it; null for other codes. */
    private static String pickerName(int requestCode) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                return "camera";
            case REQUEST_PICK_PHOTO:
                return "gallery";
            case DropBoxHandler.DBX_CHOOSER_REQUEST:
                return "dropbox";
            case GDriveHandler.REQUEST_CODE_OPENER:
                return "googledrive";
            case OneDriveHandler.PICK_FILE_REQUEST_CODE:
                return "onedrive";
            default:
                return null;
        }
    }

    /** A picked file is on the device: it becomes an attachment of the form. */
    @Override
    public void onFileDownloaded(String completePath) {
        AssetPath assetPath = new AssetPath(completePath);
        mAddedAssets.add(assetPath);
        if (getView() != null) {
            addAttachment(assetPath);
        }
    }

    /** Copies a picture the gallery handed over into the cache, under its display name. */
    private void copyToCache(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = mFloActivity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        try (InputStream in = mFloActivity.getContentResolver().openInputStream(uri)) {
            onFileDownloaded(FileUtilHelper.saveToCacheAndGetCompletePath(mFloActivity, name, in));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not read the picture " + uri, e);
        }
    }

    /** The file the camera is asked to write its photo to. */
    public Uri getImgUri() {
        return mImgUri;
    }

    public void setImgUri(Uri imgUri) {
        mImgUri = imgUri;
    }
}
