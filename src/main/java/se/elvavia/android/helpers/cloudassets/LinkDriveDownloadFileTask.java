package se.elvavia.android.helpers.cloudassets;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

import se.elvavia.android.helpers.utils.FileUtilHelper;

/**
 * Fetches a file that a cloud picker (Dropbox, OneDrive) handed back as a link into the app's
 * cache, named after the link's last segment, and tells the listener its path. A failed fetch is
 * logged and the listener is not called.
 */
public class LinkDriveDownloadFileTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = LinkDriveDownloadFileTask.class.getSimpleName();

    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final Uri link;
    private CloudDownloadFileListener listener;

    public LinkDriveDownloadFileTask(Context context, Uri link) {
        this.context = context.getApplicationContext();
        this.link = link;
    }

    public void setListener(CloudDownloadFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Response response = client.newCall(new Request.Builder().url(link.toString()).get().build()).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            try (InputStream in = response.body().byteStream()) {
                return FileUtilHelper.saveToCacheAndGetCompletePath(context, link.getLastPathSegment(), in);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not fetch " + link, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String completePath) {
        if (completePath != null && listener != null) {
            listener.onFileDownloaded(completePath);
        }
    }
}
