package se.elvavia.android.flocloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.exceptions.AssetAlreadyExistsException;
import se.elvavia.android.helpers.FirebaseHelper;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.interfaces.LoginCallback;
import se.elvavia.android.interfaces.LogoutCallback;
import se.elvavia.android.interfaces.RegistrationCallback;
import se.elvavia.android.models.Asset;
import se.elvavia.android.models.Todo;

/**
 * Turns off the IDE's possible-null warnings for the whole class, which covers calls such as
 * response.body() whose results are used directly.
 */
@SuppressWarnings("ConstantConditions")
public class FloCloudService {

    private static final String TAG = FloCloudService.class.getSimpleName();

    /**
     * One client serves every call in the class, the nested helpers included, so they share its
     * connection pool and dispatcher threads. Every Callback below runs on those worker threads,
     * not on the main thread.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Reads the response's body on OkHttp's thread, so that the callbacks on the main thread read no network
     * and the connection is released. A failed read goes to the call's onFailure, and null is returned.
     */
    public static Response buffered(Response response, Callback call) {
        try {
            // bytes() reads the whole stream into memory and closes it. The new ResponseBody keeps
            // the original content type, so main-thread callbacks can call string() or bytes()
            // later without touching the network.
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().bytes())).build();
        } catch (IOException e) {
            // Callers pass their own Callback as call, so a failed read goes through that caller's
            // onFailure and is posted to the main thread the same way as a network failure.
            call.onFailure(response.request(), e);
            return null;
        }
    }

    /**
     * Function that asks Flo Cloud for a upload token etc.
     * @param ctx the application context
     * @param userId users Flo Cloud userId
     * @param token users Flo Cloud authorization token
     * @param filePath path to file to upload
     * @param entityId the entity id the file is supposed to be connected to
     * @param type the type of entity ('meeting' / 'todo')
     * @param callback FloCloudCallback with callbacks for failure and success
     * @throws IOException if the file could not be read
     */
    protected static void getUploadDetailsV2(final Context ctx, String userId, String token, String filePath, String entityId, String type, final FloCloudCallback callback) throws IOException {

        // The whole file is read and digested before any request is built, so a missing or
        // unreadable file throws IOException out of this method synchronously and no call is made.
        String base64md5 = getBaseEncodedMd5Digest(new File(filePath));

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("users")
                .appendPath(userId)
                .appendPath("asset")
                .appendPath("upload")
                .appendQueryParameter("auth", token)
                .appendQueryParameter("filename", filePath.split("/")[filePath.split("/").length - 1])
                .appendQueryParameter("entityid", entityId)
                .appendQueryParameter("type", type)
                .appendQueryParameter("md5", base64md5);

        String url = urlBuilder.build().toString();

        // Posting through this Handler moves each result from OkHttp's worker thread onto the main
        // Looper, so callbacks may update the UI.
        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue returns immediately and the request runs on the client's dispatcher, so this
        // method only reports its result through callback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Network-level failures such as no connection or a timeout pass the
                        // request and the exception through unchanged.
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                // buffered returns null only after it has already called this.onFailure, so
                // returning here keeps the callback from being told twice.
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // A non-2xx status reaches the caller as onFailure(null, null), which
                            // tells it apart from a network failure only by the null arguments;
                            // the reply body is not passed on.
                            callback.onFailure(null, null);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Get asset upload details
     * @param ctx the application context
     * @param userId users Flo Cloud userId
     * @param token users Flo Cloud authorization token
     * @param filePath path to file to file
     * @param entityId the entity id this upload is to be linked to
     * @param callback Flo Cloud callback with instructions for success and failure
     * @throws IOException
     * @deprecated use getUploadDetailsV2 instead
     */
    @Deprecated
    protected static void getUploadDetails(final Context ctx, String userId, String token, String filePath, String entityId , String type, final FloCloudCallback callback) throws IOException {

        // The digest is taken the same way as in getUploadDetailsV2, and an unreadable file throws
        // before any request is sent.
        String base64md5 = getBaseEncodedMd5Digest(new File(filePath));

        Uri.Builder urlBuilder = new Uri.Builder();
        // Older URL form: /upload on the same host, with the user id and token sent as the userid
        // and uploadtoken query parameters rather than in an /api/users path.
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("upload")
                .appendQueryParameter("userid", userId)
                .appendQueryParameter("uploadtoken", token)
                .appendQueryParameter("filename", filePath.split("/")[filePath.split("/").length - 1])
                .appendQueryParameter("entityid", entityId)
                .appendQueryParameter("type", type)
                .appendQueryParameter("md5", base64md5);

        String url = urlBuilder.build().toString();

        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // The call is handled the same way as in getUploadDetailsV2: the body is buffered on the
        // worker thread and the result is posted to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // HTTP errors are reported as onFailure(null, null), as in the V2
                            // method.
                            callback.onFailure(null, null);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Upload file with OkHttp
     * @param ctx the application context
     * @param filePath path to file to upload
     * @param assetId the asset id for this file
     * @param url the url the file should be uploaded to
     * @param contentType content type for this file
     * @param callback Flo Cloud callback with instructions for success and failure
     * @throws IOException
     */
    @SuppressWarnings("ConstantConditions")
    public static void uploadFile(final Context ctx, String filePath, String assetId, String url, String contentType, String base64md5, final FloCloudCallback callback) throws IOException {

        // The file is loaded into memory once, and the same array serves as the PUT body and as
        // the Content-Length value.
        byte[] bytes = FloUtils.Files.getFileAsBytes(new File(filePath));

        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        // contentType should be the content_type the upload-details reply gave, so that the body's
        // media type matches what the server prepared the slot for.
        RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), bytes);

        // The PUT goes to the URL from the upload-details reply, with no auth parameters added.
        // base64md5 must be the digest of these same bytes, as getBaseEncodedMd5Digest produces,
        // since it is sent as Content-MD5; for a 2048-byte file Content-Length is "2048".
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-MD5", base64md5)
                .addHeader("Content-Type", contentType)
                .addHeader("Content-Length", Integer.toString(bytes.length))
                .put(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                // Even a successful PUT reply is buffered before it is posted, so its connection
                // is released on the worker thread.
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // A refused upload reaches the caller as onFailure(null, null), the
                            // same shape the other callers check for with a null exception.
                            callback.onFailure(null, null);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Get a download URL for a asset
     * @param ctx the application context
     * @param userId users Flo Cloud userId
     * @param token users Flo Cloud authorization token
     * @param assetId the asset Id for the file that should be downloaded
     * @param entityId the entity id of the entity connected to the asset
     * @param callback Flo Cloud callback with instructions for success and failure
     */
    protected static void downloadUrlV2(Context ctx, String userId, String token, String assetId, String entityId, String type, final FloCloudCallback callback) {

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("users")
                .appendPath(userId)
                .appendPath("asset")
                .appendPath("download")
                .appendQueryParameter("auth", token)
                .appendQueryParameter("assetid", assetId)
                .appendQueryParameter("entityid", entityId)
                .appendQueryParameter("type", type);

        String url = urlBuilder.build().toString();

        // The Handler is created on the calling thread, but it is bound to the main Looper, so any
        // thread may call this method.
        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                // The reply body is small JSON, so reading it fully in buffered costs little and
                // lets onSuccess call string() on the main thread.
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // HTTP errors become onFailure(null, null). The download helpers treat
                            // this like a network failure and clear the asset's downloading mark.
                            callback.onFailure(null, null);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Older form of downloadUrlV2: a GET to /download with only assetid, entityid and type, and no
     * user id or auth token. The result reaches the callback on the main thread in the same way.
     */
    @Deprecated
    protected static void downloadUrl(Context ctx, String assetId, String entityId, String type, final FloCloudCallback callback) {

        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("download")
                .appendQueryParameter("assetid", assetId)
                .appendQueryParameter("entityid", entityId)
                .appendQueryParameter("type", type);

        String url = urlBuilder.build().toString();

        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                // Same handling as the other calls: a null result means onFailure was already
                // called by buffered.
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            callback.onFailure(null, null);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Download the file into a folder on external storage and broadcast when done
     * @param ctx
     * @param url
     * @param mime
     * @param absoluteFilePath
     */
    protected static void downloadFile(final Context ctx, String url, final String mime, final String absoluteFilePath, final String assetId) {
        // url is used exactly as given, normally the url field of a download-URL reply, and no
        // auth parameters are added here.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // Unlike the other calls, nothing is posted to the main thread: the file write, the media
        // scan and the broadcast all run on OkHttp's worker thread, and no callback is given to
        // the caller.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                // The asset is no longer marked as downloading, so that it is tried again.
                FloUtils.Assets.removeAssetFromList(ctx, assetId);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx reply clears the downloading mark and closes the body so the
                // connection goes back to the pool. The thrown IOException ends this callback, so
                // no file is written and no broadcast is sent.
                if (!response.isSuccessful()) {
                    FloUtils.Assets.removeAssetFromList(ctx, assetId); // as in onFailure
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                } else {
                    try {
                        // Read before the file is made, so that a failed read leaves no empty file or open stream
                        byte[] bytes = response.body().bytes();
                        // Only the last two segments are used. For /x/y/Photos/a.jpg, fileName is
                        // a.jpg and folderName is Photos, so the file ends up at <external
                        // storage>/Photos/a.jpg whatever the earlier segments were. The path needs
                        // at least two segments, or the index -2 throws
                        // ArrayIndexOutOfBoundsException, which the IOException catch does not
                        // handle.
                        String[] pathSegments = absoluteFilePath.split("/");
                        String fileName = pathSegments[pathSegments.length - 1];
                        String folderName = pathSegments[pathSegments.length - 2];

                        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
                        // The result of mkdirs is not checked. If the folder still does not exist,
                        // createNewFile or the stream throws IOException, which the catch below
                        // turns into a cleared downloading mark.
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        File dst = new File(folder, fileName);
                        // createNewFile returns false when the file already exists. The
                        // FileOutputStream below then truncates it, so a repeated download
                        // overwrites the old copy.
                        dst.createNewFile();

                        FileOutputStream fos = new FileOutputStream(dst);
                        fos.write(bytes);
                        fos.close();
                        // The media scan is given the file only after the stream is closed, so it
                        // sees the complete bytes.
                        FloUtils.Files.scanMedia(ctx, dst);
                        // The downloading mark is cleared before the broadcast, so a receiver that
                        // checks the list sees the asset as no longer in progress.
                        FloUtils.Assets.removeAssetFromList(ctx, assetId);

                        // The receiver gets the asset id, the MIME type and the bare file name.
                        // The folder is not included and must be derived the same way if it is
                        // needed.
                        Intent intent = new Intent(FloCloudReceiver.ACTION_ASSET_DOWNLOADED);
                        intent.putExtra(FloCloudReceiver.EXTRA_ASSET_ID, assetId);
                        intent.putExtra(FloCloudReceiver.EXTRA_MIME_TYPE, mime);
                        intent.putExtra(FloCloudReceiver.EXTRA_FILENAME, fileName);

                        intent.setPackage(ctx.getApplicationContext().getPackageName());

                        // LocalBroadcastManager delivers only to receivers registered with it in
                        // this process. This differs from the upload-details intents, which the
                        // helpers send through Context.sendBroadcast.
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any I/O failure after a successful reply, whether reading the body,
                        // creating the folder or writing, lands here.
                        FloUtils.Assets.removeAssetFromList(ctx, assetId); // as in onFailure
                    }
                }
            }
        });
    }

    /**
     * Connect to Flo Cloud and create a new user
     * @param ctx
     * @param email user email
     * @param password user password
     * @param firstname user firstname
     * @param surname user surname
     * @param callback Flo Cloud callback with instructions for success and failure
     */
    public static void createUser(Context ctx, String email, String password, String firstname, String surname, final FloCloudCallback callback) {
        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("users");

        try {
            // org.json drops a key whose value is null, so a null firstname is left out of the
            // body rather than sent as null.
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("password", password);
            json.put("firstname", firstname);
            json.put("surname", surname);

            String url = urlBuilder.build().toString();

            final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());
            MediaType mediaType = MediaType.parse("application/json");

            RequestBody jsonBody = RequestBody.create(mediaType, json.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(jsonBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(request, e);
                        }
                    });
                }

                @Override
                public void onResponse(Response networkResponse) throws IOException {
                    final Response response = buffered(networkResponse, this);
                    if (response == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.isSuccessful()) {
                                // Non-2xx replies go to the one-argument onFailure(Response) with
                                // the buffered body, so AuthHelper.register can read the error
                                // field from it.
                                callback.onFailure(response);
                            } else {
                                callback.onSuccess(response);
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // When this catch runs, no request has been sent and the callback is not called.
            e.printStackTrace();
        }
    }

    /**
     * Start authentication for user with Flo Cloud
     * @param ctx
     * @param email account email to log in with
     * @param password account password
     * @param callback Callback with instructions for success and failure
     */
    public static void authenticateUser(final Context ctx, String email, String password, final FloCloudCallback callback) throws UnsupportedEncodingException {
        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("auth");

        String url = urlBuilder.build().toString();
        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        // The credentials go in the body of a POST, not in the URL, which servers and proxies log
        Request request = new Request.Builder()
                .url(url)
                .post(new FormEncodingBuilder().add("email", email).add("password", password).build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // As in createUser, HTTP errors carry the buffered response, so login
                            // can map the server's error field to a FloError.
                            callback.onFailure(response);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Log out the one using this token
     * @param ctx
     * @param token user that will be logged out
     */
    public static void unauthUserToken(Context ctx, String token) {
        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("auth")
                .appendQueryParameter("token", token);

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // Fire-and-forget: no Handler and no caller callback, and any network failure is dropped
        // in the empty onFailure.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {

            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is never read. Closing it returns the connection to the shared client's
                // pool.
                response.body().close();
            }
        });
    }

    /**
     * Request a new token for the user from Flo Cloud
     * @param ctx
     * @param userId user id
     * @param token user token
     * @param callback Callback with instructions for success and failure
     */
    public static void generateToken(Context ctx, String userId, String token, final FloCloudCallback callback) {
        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("users")
                .appendPath(userId)
                .appendPath("token")
                .appendQueryParameter("auth", token);

        String url = urlBuilder.build().toString();

        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // An HTTP error reaches the caller as onFailure(null, null), like the
                            // asset calls. The auth calls use onFailure(Response) instead.
                            callback.onFailure(null, null);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * GETs url exactly as given, namely the user URL from a register or login reply, and posts the
     * outcome to the main thread. Non-2xx replies go to onFailure(Response), so callers can read
     * an error field from the buffered body.
     */
    public static void generateFirebaseToken(Context ctx, String url, final FloCloudCallback callback) {
        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            callback.onFailure(response);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a DELETE to a password URL chosen by which argument is set. A non-null email wins and
     * gives /api/users/password?email=…; otherwise a non-null token gives
     * /api/users/{userId}/password?auth=…, and only that branch uses userId.
     */
    public static void resetPassword(Context ctx, String userId, String email, String token, final FloCloudCallback callback) {
        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

        Uri.Builder urlBuilder = new Uri.Builder();

        if (email != null) {
            urlBuilder.scheme("https")
                    .authority(ctx.getString(R.string.flo))
                    .appendPath("api")
                    .appendPath("users")
                    .appendPath("password")
                    .appendQueryParameter("email", email);
        } else if (token != null) {
            urlBuilder.scheme("https")
                    .authority(ctx.getString(R.string.flo))
                    .appendPath("api")
                    .appendPath("users")
                    .appendPath(userId)
                    .appendPath("password")
                    .appendQueryParameter("auth", token);
        }

        String url = urlBuilder.build().toString();

        // DELETE with no body: everything the server needs is in the path and query built above.
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response networkResponse) throws IOException {
                final Response response = buffered(networkResponse, this);
                if (response == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            // HTTP errors carry the response, so callers could read the server's
                            // reply. The AuthHelper callers leave this method empty.
                            callback.onFailure(response);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Get the Base64 encoded MD5 digest of the file bytes
     * @param file file to digest
     * @return Base64 encoded md5 digest for the file
     * @throws IOException
     */
    public static String getBaseEncodedMd5Digest(File file) throws IOException {
        // The whole file is read into memory, so the cost in time and memory grows with the file
        // size.
        byte[] fileBytes = FileUtils.readFileToByteArray(file);
        byte[] md5 = DigestUtils.md5(fileBytes);
        // An MD5 digest is 16 bytes, which Base64 encodes to 24 characters ending in "==". This is
        // the form used in the md5 query parameter and in the Content-MD5 header.
        String encodedString = new String(Base64.encodeBase64(md5));
        return encodedString.trim();
    }

    /**
     * Account flows built from the calls above. Their callbacks run on the main thread because the
     * inner FloCloudCallbacks are posted there, except logout, which completes synchronously.
     */
    public static class AuthHelper {

        /**
         * Register a new Flo account
         * @param ctx
         * @param email email for new account
         * @param password password
         * @param firstname user first name
         * @param surname user surname
         * @param callback RegistrationCallback with callbacks for success and failure
         */
        public static void register(final Context ctx, String email, String password, String firstname, String surname, final RegistrationCallback callback) {
            // Success takes two round trips: account creation, then a Firebase token fetch from
            // the returned user URL. The RegistrationCallback gets exactly one success or failure
            // along whichever branch ends the chain.
            FloCloudService.createUser(ctx, email, password, firstname, surname, new FloCloudCallback() {
                @Override
                public void onSuccess(Response response) {
                    try {
                        // string() reads from the in-memory copy made by buffered, so it does no
                        // network work on the main thread.
                        String jsonString = response.body().string();
                        JSONObject json = new JSONObject(jsonString);
                        String token = json.getString("token");

                        // The access token is stored before the Firebase step, so it stays stored
                        // even if that later step fails. This flow stores no refresh token and no
                        // user id, unlike login.
                        FloUtils.FloCloud.setAccessToken(ctx, token);

                        // The "user" field is used as a full URL. generateFirebaseToken requests
                        // it without adding any auth parameters.
                        final String userUrl = json.getString("user");

                        FloCloudService.generateFirebaseToken(ctx, userUrl, new FloCloudCallback() {
                            @Override
                            public void onSuccess(Response response) {
                                try {
                                    String jsonString = response.body().string();
                                    JSONObject json = new JSONObject(jsonString);
                                    String firebaseToken = json.getString("firebase_token");
                                    // Fails with JSONException if any is missing; the uid is the user's key under users/
                                    FloUtils.Firebase.setUserId(ctx, json.getString("firebase_uid"));
                                    json.getString("firebase_url");
                                    json.getString("firebase_user");

                                    // The Firebase token is saved and success is reported before
                                    // loginCustom starts. Login does these in the opposite order.
                                    FloUtils.Firebase.setToken(ctx, firebaseToken);

                                    callback.onRegistrationSuccess();

                                    FirebaseHelper.UserHelper.loginCustom(firebaseToken);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback.onRegistrationFailed(FloError.SERVER_ERROR);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onRegistrationFailed(FloError.SERVER_ERROR);
                                }
                            }

                            @Override
                            public void onFailure(Request request, IOException e) {
                                // A network failure on the second step still leaves the access
                                // token from the first step stored.
                                callback.onRegistrationFailed(FloError.SERVER_ERROR);
                            }

                            @Override
                            public void onFailure(Response response) {
                                try {
                                    // Error replies are expected as JSON with an "error" string.
                                    // valueOf maps it to the FloError constant of exactly that
                                    // name, case-sensitively; an unknown name throws
                                    // IllegalArgumentException and becomes SERVER_ERROR.
                                    byte[] bytes = response.body().bytes();
                                    String json = new String(bytes);
                                    JSONObject jsonObj = new JSONObject(json);
                                    String error = jsonObj.getString("error");
                                    callback.onRegistrationFailed(FloError.valueOf(error));
                                } catch (JSONException | IllegalArgumentException e) {
                                    e.printStackTrace();
                                    callback.onRegistrationFailed(FloError.SERVER_ERROR);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback.onRegistrationFailed(FloError.SERVER_ERROR);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onRegistrationFailed(FloError.SERVER_ERROR);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onRegistrationFailed(FloError.SERVER_ERROR);
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    // Creation never reached the server, or a read failed, so the caller gets
                    // SERVER_ERROR.
                    callback.onRegistrationFailed(FloError.SERVER_ERROR);
                }

                @Override
                public void onFailure(Response response) {
                    try {
                        // new String(bytes) uses the platform default charset, which is UTF-8 on
                        // Android.
                        byte[] bytes = response.body().bytes();
                        String json = new String(bytes);
                        JSONObject jsonObj = new JSONObject(json);
                        String error = jsonObj.getString("error");
                        callback.onRegistrationFailed(FloError.valueOf(error));
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                        callback.onRegistrationFailed(FloError.SERVER_ERROR);
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onRegistrationFailed(FloError.SERVER_ERROR);
                    }
                }
            });
        }

        /**
         * Login a future sync user to the Flo Cloud server
         * @param ctx
         * @param email of user
         * @param password of user
         */
        public static void login(final Context ctx, String email, String password, final LoginCallback loginCallback) {
            try {
                // As in register, there are two round trips: authenticate, then fetch a Firebase
                // token from the user URL in the reply.
                FloCloudService.authenticateUser(ctx, email, password, new FloCloudCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        try {
                            String jsonString = response.body().string();
                            JSONObject json = new JSONObject(jsonString);

                            // The fields are stored one at a time in the order refresh token,
                            // access token, then user id. A missing later field throws
                            // JSONException after the earlier ones are already saved, and the
                            // caller gets SERVER_ERROR.
                            String refreshToken = json.getString("refresh_token");
                            FloUtils.FloCloud.setRefreshToken(ctx, refreshToken);

                            String accessToken = json.getString("token");
                            FloUtils.FloCloud.setAccessToken(ctx, accessToken);

                            final String userUrl = json.getString("user");
                            String userId = json.getString("userid");
                            // The stored user id is what the upload helpers later read with
                            // getUserId.
                            FloUtils.FloCloud.setUserId(ctx, userId);

                            FloCloudService.generateFirebaseToken(ctx, userUrl, new FloCloudCallback() {
                                @Override
                                public void onSuccess(Response response) {
                                    try {
                                        String jsonString = response.body().string();
                                        JSONObject json = new JSONObject(jsonString);
                                        String firebaseToken = json.getString("firebase_token");
                                        // Fails with JSONException if any is missing; the uid is the user's key under users/
                                        FloUtils.Firebase.setUserId(ctx, json.getString("firebase_uid"));
                                        json.getString("firebase_url");
                                        json.getString("firebase_user");

                                        // loginCustom is started before the token is stored and
                                        // before onLoginSuccess. Register reports success first.
                                        FirebaseHelper.UserHelper.loginCustom(firebaseToken);
                                        FloUtils.Firebase.setToken(ctx, firebaseToken);

                                        loginCallback.onLoginSuccess();

                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                        loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                        loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                                    }
                                }

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                                }

                                @Override
                                public void onFailure(Response response) {
                                    try {
                                        // This reads the body with string(), while the outer
                                        // handler uses bytes() and new String. Both read the
                                        // buffered copy.
                                        String jsonString = response.body().string();
                                        JSONObject json = new JSONObject(jsonString);
                                        FloError error = FloError.valueOf(json.getString("error"));

                                        loginCallback.onLoginFailed(error);

                                    } catch (JSONException | IllegalArgumentException e2) {
                                        e2.printStackTrace();
                                        loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                        loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                                    }
                                }
                            });
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A network failure on the first step leaves no tokens stored, since
                        // nothing is saved until a 2xx reply is parsed.
                        loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                    }

                    @Override
                    public void onFailure(Response response) {
                        try {
                            byte[] bytes = response.body().bytes();
                            String json = new String(bytes);
                            JSONObject jsonObj = new JSONObject(json);

                            FloError error = FloError.valueOf(jsonObj.getString("error"));

                            loginCallback.onLoginFailed(error);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                        } catch (JSONException | IllegalArgumentException e1) {
                            e1.printStackTrace();
                            loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                loginCallback.onLoginFailed(FloError.SERVER_ERROR);
            }
        }

        /**
         * Log out one from Flo Cloud server
         * @param ctx
         * @param callback logout callback
         */
        public static void logout(Context ctx, LogoutCallback callback) {
            // Whether a session exists is decided only by a stored access token.
            String token = FloUtils.FloCloud.getAccessToken(ctx);

            if (token == null) {
                // With no access token nothing is cleared and no request is sent.
                callback.onLogoutFailed();
            } else {
                // The revoke request is fire-and-forget, so the local tokens and emails below are
                // cleared at once, whether or not the server accepts it.
                FloCloudService.unauthUserToken(ctx, token);
                FloUtils.Firebase.removeUserId(ctx);
                FloUtils.Firebase.removeToken(ctx);
                FloUtils.FloCloud.removeAccessToken(ctx);
                FloUtils.FloCloud.removeRefreshToken(ctx);
                EmailHelper.removeEmails(ctx);
                // Success is reported synchronously on the caller's thread, before the revoke
                // request has finished.
                callback.onLogoutSuccess();
            }

        }

        /**
         * Asks the server to start a password reset for email. On a 2xx reply the local session is
         * ended through logout, and logout's result and any failure here are ignored.
         */
        public static void getPasswordResetEmail(final Context ctx, String email) {
            resetPassword(ctx, null, email, null, new FloCloudCallback() {
                @Override
                public void onSuccess(Response response) {
                    logout(ctx, new LogoutCallback() {
                        @Override
                        public void onLogoutSuccess() {
                            
                        }

                        @Override
                        public void onLogoutFailed() {
                            
                        }
                    });
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    
                }

                @Override
                public void onFailure(Response response) {
                    
                }
            });
        }

        /**
         * Uses the stored user id and access token. email is passed as null so resetPassword takes
         * its token branch, and a 2xx reply ends the local session through logout.
         */
        public static void getPasswordResetToken(final Context ctx) {
            String userId = FloUtils.FloCloud.getUserId(ctx);
            String token = FloUtils.FloCloud.getAccessToken(ctx);

            resetPassword(ctx, userId, null, token, new FloCloudCallback() {
                @Override
                public void onSuccess(Response response) {
                    logout(ctx, new LogoutCallback() {
                        @Override
                        public void onLogoutSuccess() {

                        }

                        @Override
                        public void onLogoutFailed() {

                        }
                    });
                }

                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onFailure(Response response) {

                }
            });
        }

        /**
         * Request a new token for the user from Flo Cloud
         * @param ctx
         * @param userId user id
         * @param accessToken user token
         * @param callback Callback with instructions for success and failure
         */
        public static void refreshToken(Context ctx, String userId, String accessToken, final FloCloudCallback callback) throws IOException {
            Uri.Builder urlBuilder = new Uri.Builder();
            urlBuilder.scheme("https")
                    .authority(ctx.getString(R.string.flo))
                    .appendPath("api")
                    .appendPath("users")
                    .appendPath(userId)
                    .appendPath("token")
                    .appendQueryParameter("auth", accessToken);

            String url = urlBuilder.build().toString();

            final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(request, e);
                        }
                    });
                }

                @Override
                public void onResponse(Response networkResponse) throws IOException {
                    final Response response = buffered(networkResponse, this);
                    if (response == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.isSuccessful()) {
                                // An HTTP error reaches the caller as onFailure(null, null), so a
                                // refused refresh carries no response body.
                                callback.onFailure(null, null);
                            } else {
                                callback.onSuccess(response);
                            }
                        }
                    });
                }
            });

        }
    }

    public static class TodoHelper {

        private static final String TYPE_TODO = "todo";

        /**
         * Try to upload a new asset. Broadcasts a intent with instructions when the upload can be started.
         * @param ctx
         * @param todoItem TodoItem to connect the asset to
         * @param filePath path to file for asset
         * @throws IOException if we failed to upload the assset
         */
        public static void uploadAsset(final Context ctx, final Todo todoItem, final String filePath, final String entityId) throws IOException, AssetAlreadyExistsException {
            String filename = filePath.split("/")[filePath.split("/").length - 1];

            Asset asset;

            if (todoItem.getAssets() != null) {
                for (Map.Entry<String, Asset> entry : todoItem.getAssets().entrySet()) {
                    asset = entry.getValue();

                    if (asset.getFilename().equals(filename)) {
                        throw new AssetAlreadyExistsException("The asset with filename " + asset.getFilename() + " already exists.");
                    }
                }
            }

            // Only UnsupportedEncodingException is caught here. Any other IOException, such as an
            // unreadable file in the digest step, reaches the caller.
            try {
                // Both values come from login's storage, and the URL is built from whatever is
                // stored, nulls included.
                String userId = FloUtils.FloCloud.getUserId(ctx);
                String token = FloUtils.FloCloud.getAccessToken(ctx);
                FloCloudService.getUploadDetailsV2(ctx, userId, token, filePath, entityId, TYPE_TODO, new FloCloudCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        try {
                            String body = response.body().string();
                            JSONObject json = new JSONObject(body);

                            Intent uploadDetails = new Intent();
                            uploadDetails.setAction(FloCloudReceiver.ACTION_UPLOAD_DETAILS);
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_FILE_PATH, filePath);
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_ENTITY_ID, entityId);
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_ASSET_ID, json.getString("assetid"));
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_URL, json.getString("url"));
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_CONTENT_TYPE, json.getString("content_type"));
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_ENTITY_TYPE, TYPE_TODO);
                            // setPackage limits this Context broadcast to receivers in this app's
                            // package.
                            uploadDetails.setPackage(ctx.getApplicationContext().getPackageName());

                            ctx.getApplicationContext().sendBroadcast(uploadDetails);
                        } catch (JSONException e1) {
                            // A malformed reply is only logged. The user sees no toast, and no
                            // intent is sent.
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        // The null check is needed because HTTP errors arrive as onFailure(null,
                        // null) from getUploadDetailsV2.
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // A refused upload slot is told to the user as a failed PUT is.
                        Toast.makeText(ctx, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }

                    // getUploadDetailsV2 reports errors only through the two-argument onFailure,
                    // so this method is never called from that path.
                    @Override
                    public void onFailure(Response response) {
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        protected static void downloadAsset(final Context ctx, String userId, String token, final String todoId, final String assetId, final String mime, final String filename) {
            FloCloudService.downloadUrlV2(ctx, userId, token, assetId, todoId, TYPE_TODO, new FloCloudCallback() {
                @Override
                public void onSuccess(Response response) {
                    try {
                        String body = response.body().string();

                        JSONObject json = new JSONObject(body);
                        final String url = json.getString("url");

                        File absolutePath = null;

                        // The checks run in order and the first match wins; anything unrecognised
                        // goes to the download directory. downloadFile keeps only the chosen
                        // path's parent folder name and file name.
                        if (FloUtils.Files.mimeIsPhoto(mime)) {
                            // Image file
                            absolutePath = FloUtils.Files.getPhotoDirectory(filename);
                        } else if (FloUtils.Files.mimeIsVideo(mime)) {
                            // Video file
                            absolutePath = FloUtils.Files.getVideoDirectory(filename);
                        } else if (FloUtils.Files.mimeIsAudio(mime)) {
                            // Audio file
                            absolutePath = FloUtils.Files.getAudioDirectory(filename);
                        } else {
                            // A document or other file
                            absolutePath = FloUtils.Files.getDownloadDirectory(filename);
                        }

                        // downloadFile only enqueues the request, so this returns at once.
                        // Completion is signalled later by a local broadcast.
                        FloCloudService.downloadFile(ctx, url, mime, absolutePath.getAbsolutePath(), assetId);
                    } catch (JSONException e) {
                        // A reply without a url field is only logged here, and the downloading
                        // mark is not cleared on this path.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    // e is null when the download-URL request got an HTTP error rather than a
                    // network failure.
                    if (e != null) {
                        e.printStackTrace();
                    }
                    // After a failure the asset is no longer marked as downloading, so that it is tried again.
                    FloUtils.Assets.removeAssetFromList(ctx, assetId);
                }

                @Override
                public void onFailure(Response response) {
                }
            });
        }
    }

    public static class MeetingHelper {

        private static final String TYPE_MEETING = "meeting";

        /**
         * Try to upload a new asset. Broadcasts a intent with instructions when the upload can be started.
         * @param ctx
         * @param filePath path to file for asset
         * @throws IOException if we failed to upload the assset
         */
        public static void uploadAsset(final Context ctx, final String filePath, final String entityId) throws IOException {
            try {
                String userId = FloUtils.FloCloud.getUserId(ctx);
                String token = FloUtils.FloCloud.getAccessToken(ctx);
                // The user id and access token come from storage, so login must have stored them
                // for the URL to name the right user.
                FloCloudService.getUploadDetailsV2(ctx, userId, token, filePath, entityId, TYPE_MEETING, new FloCloudCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        try {
                            String body = response.body().string();
                            JSONObject json = new JSONObject(body);

                            Intent uploadDetails = new Intent();
                            uploadDetails.setAction(FloCloudReceiver.ACTION_UPLOAD_DETAILS);
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_FILE_PATH, filePath);
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_ASSET_ID, json.getString("assetid"));
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_ENTITY_ID, entityId);
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_URL, json.getString("url"));
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_CONTENT_TYPE, json.getString("content_type"));
                            uploadDetails.putExtra(FloCloudReceiver.EXTRA_ENTITY_TYPE, TYPE_MEETING);
                            uploadDetails.setPackage(ctx.getApplicationContext().getPackageName());

                            ctx.getApplicationContext().sendBroadcast(uploadDetails);
                        } catch (JSONException e1) {
                            // A malformed reply is only logged and no upload intent is sent.
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A refused upload slot is told to the user as a failed PUT is.
                        Toast.makeText(ctx, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Response response) {

                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        protected static void downloadAsset(final Context ctx, String userId, String token, final String meetingItemId, final String assetId, final String mime, final String filename) {
            FloCloudService.downloadUrlV2(ctx, userId, token, assetId, meetingItemId, TYPE_MEETING, new FloCloudCallback() {
                @Override
                public void onSuccess(Response response) {
                    try {
                        String body = response.body().string();

                        JSONObject json = new JSONObject(body);
                        final String url = json.getString("url");

                        File absolutePath = null;

                        if (FloUtils.Files.mimeIsPhoto(mime)) {
                            // Image file
                            absolutePath = FloUtils.Files.getPhotoDirectory(filename);
                        } else if (FloUtils.Files.mimeIsVideo(mime)) {
                            // Video file
                            absolutePath = FloUtils.Files.getVideoDirectory(filename);
                        } else if (FloUtils.Files.mimeIsAudio(mime)) {
                            // Audio file
                            absolutePath = FloUtils.Files.getAudioDirectory(filename);
                        } else {
                            // A document or other file
                            absolutePath = FloUtils.Files.getDownloadDirectory(filename);
                        }

                        // downloadFile only builds and enqueues a request, so this catch sees only
                        // errors raised while enqueuing, not failures of the download itself.
                        try {
                            FloCloudService.downloadFile(ctx, url, mime, absolutePath.getAbsolutePath(), assetId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    // e is null for HTTP errors. In both cases the downloading mark is cleared
                    // below.
                    if (e != null) {
                        e.printStackTrace();
                    }
                    // After a failure the asset is no longer marked as downloading, so that it is tried again.
                    FloUtils.Assets.removeAssetFromList(ctx, assetId);
                }

                @Override
                public void onFailure(Response response) {
                }
            });
        }
    }
}
