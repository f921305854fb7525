/*
 * Handles FloCloud broadcasts by their intent action. For upload details, it reads the ids, URL
 * and types from the extras, computes the file's base64 MD5 digest and starts
 * FloCloudService.uploadFile with a callback that shows a toast for the outcome. On success, that
 * callback also sends the uploaded-asset event through FirebaseHelper. When an asset has
 * downloaded, its id is taken off the shared-preferences download list that DownloadAssetHandler
 * fills when a download starts.
 */
package se.elvavia.android.flocloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.helpers.FirebaseHelper;

/**
 * This receiver will be responsible for listening to results and actions from
 * FloCloud.
 */
public class FloCloudReceiver extends BroadcastReceiver {

    /**
     * onReceive compares these action strings against the intent's action.
     */
    public static final String ACTION_USER_REGISTRATION_COMPLETE = "se.elvavia.action.ACTION_USER_REGISTRATION_COMPLETE";
    public static final String ACTION_UPLOAD_DETAILS = "se.elvavia.action.ACTION_UPLOAD_DETAILS_RECIEVED";
    public static final String ACTION_UPLOAD_COMPLETE = "se.elvavia.action.ACTION_UPLOAD_DETAILS_COMPETE";
    public static final String ACTION_DOWNLOAD_URL = "se.elvavia.action.ACTION_DOWNLOAD_URL";
    public static final String ACTION_ASSET_DOWNLOADED = "se.elvavia.action.ACTION_ASSET_DOWNLOADED";

    private static final String TAG = FloCloudReceiver.class.getSimpleName();

    /*
    EXTRA:S available from FloCloudService
     */
    public static final String EXTRA_FILE_PATH = "filePath";
    /**
     * getStringExtra returns null for an extra the intent lacks.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CONTENT_TYPE = "contentType";
    public static final String EXTRA_ASSET_ID = "assetId";
    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_ENTITY_ID = "entityId";
    public static final String EXTRA_ENTITY_TYPE = "entityType";
    public static final String EXTRA_MIME_TYPE = "mimeType";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The branches are exclusive, and an action that matches none of them falls through
        // without effect.
        if (action.equals(ACTION_UPLOAD_DETAILS)) {
            //Retrieve the bundle content
            final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            final String assetId = intent.getStringExtra(EXTRA_ASSET_ID);
            final String entityId = intent.getStringExtra(EXTRA_ENTITY_ID);
            String url = intent.getStringExtra(EXTRA_URL);
            final String contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
            // type and entityId are read here only so the success callback can send them with the
            // uploaded event.
            final String type = intent.getStringExtra(EXTRA_ENTITY_TYPE);

            // If reading the file for the digest throws, nothing is uploaded and the user is told.
            try {
                //Get the md5 of the file
                final String base64md5 = FloCloudService.getBaseEncodedMd5Digest(new File(filePath));

                //Start the upload
                FloCloudService.uploadFile(context, filePath, assetId, url, contentType, base64md5, new FloCloudCallback() {
                    @Override
                    public void onFailure(Request request, IOException exception) {
                        // A request that fails with an IOException shows the same toast as a
                        // failed digest read.
                        Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Response response) {
                        //TODO HANDLE
                    }

                    @Override
                    public void onSuccess(Response response) {
                        Toast.makeText(context, R.string.upload_complete, Toast.LENGTH_SHORT).show();
                        // The asset is reported as uploaded only after the upload succeeds.
                        FirebaseHelper.AssetHelper.sendAssetUploadedEvent(context, assetId, entityId, type);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
            }

        } else if (action.equals(ACTION_ASSET_DOWNLOADED)) {
            // Removing this id ends the asset's downloading state, so DownloadAssetHandler can
            // start a new download if the file later goes missing.
            String assetId = intent.getStringExtra(EXTRA_ASSET_ID);

            //Remove from list in shared preferences
            FloUtils.Assets.removeAssetFromList(context.getApplicationContext(), assetId);

        } else if (action.equals(ACTION_DOWNLOAD_URL)) {
        }
    }
}
