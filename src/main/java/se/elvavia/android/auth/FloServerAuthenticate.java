/*
 * Builds HTTPS URLs on the FloApp.FLO host, sends synchronous OkHttp requests and turns the JSON
 * replies into Bundles. Sign-up posts a JSON body to api/users, and sign-in posts a form to
 * api/auth. When the reply fails, both throw an Exception that holds the status code and the
 * server's error. firebaseSignup instead fetches a given URL with GET and returns null on failure.
 * All three methods share one static client.
 */
package se.elvavia.android.auth;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.FloApp;

/**
 * Signs users up and in against the Flo server API and fetches their Firebase credentials.
 */
public class FloServerAuthenticate implements ServerAuthenticate {
    private static final String TAG = FloServerAuthenticate.class.getSimpleName();

    /**
     * One client is reused by every call and every instance, so its connections are shared and not
     * rebuilt for each request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns a Bundle with the keys token and user_url, taken from the reply's token and user
     * fields. The call blocks on the network, so it must run off Android's main thread. If a field
     * is missing, getString throws.
     */
    @Override
    public Bundle userSignUp(final String firstname, final String surname, final String email, final String password, String authType) throws Exception {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(FloApp.FLO)
                .appendPath("api")
                .appendPath("users");
        JSONObject payload;
        try {
            payload = new JSONObject();
            payload.put("email", email);
            payload.put("password", password);
            payload.put("firstname", firstname);
            payload.put("surname", surname);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String path = builder.build().toString();
        // Sign-up sends JSON, while userSignIn below sends a form-encoded body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload.toString());
        Request request = new Request.Builder().url(path).post(body).build();

        // execute() runs the request on the calling thread and returns once the reply arrives.
        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            final String payloadString = response.body().string();
            JSONObject json = new JSONObject(payloadString);
            // Only the field names are logged, the response carries the auth token
            Log.d(TAG, "Response fields: " + json.names());

            Bundle data = new Bundle();
            data.putString("token", json.getString("token"));
            data.putString("user_url", json.getString("user"));
            return data;
        } else if (response != null && !response.isSuccessful()) {
            // A failed reply must still carry a JSON body, or the JSONObject constructor throws
            // first. Example: a 409 reply with body {"error":"taken"} throws "Error creating
            // user[409] - taken". Without an error key, the raw body is appended instead.
            final String payloadString = response.body().string();
            JSONObject json = new JSONObject(payloadString);
            Log.w(TAG, json.toString(2));

            if (json.has("error")) {
                throw new Exception("Error creating user[" + response.code() + "] - " + json.get("error"));
            } else {
                throw new Exception("Error creating user[" + response.code() + "] - " + payloadString);
            }
        } else {
            throw new Exception("Error creating user[] - undefined error");
        }
    }

    /**
     * Returns refresh_token, token, user_url and userid, each copied from the reply with
     * getString. Failures throw in the same way as userSignUp, with "authenticating" in the
     * message.
     */
    @Override
    public Bundle userSignIn(final String user, final String pass, String authType) throws Exception {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(FloApp.FLO)
                .appendPath("api")
                .appendPath("auth");
        String path = builder.build().toString();
        // The credentials go in the body of a POST, not in the URL, which servers and proxies log
        RequestBody body = new FormEncodingBuilder().add("email", user).add("password", pass).build();
        Request request = new Request.Builder().url(path).post(body).build();

        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            final String payloadString = response.body().string();
            JSONObject json = new JSONObject(payloadString);
            // Only the field names are logged, the response carries the tokens
            Log.d(TAG, "Response fields: " + json.names());

            Bundle data = new Bundle();
            data.putString("refresh_token", json.getString("refresh_token"));
            data.putString("token", json.getString("token"));
            data.putString("user_url", json.getString("user"));
            data.putString("userid", json.getString("userid"));
            return data;
        } else if (response != null && !response.isSuccessful()) {
            final String payloadString = response.body().string();
            JSONObject json = new JSONObject(payloadString);
            Log.w(TAG, json.toString(2));

            if (json.has("error")) {
                throw new Exception("Error authenticating user[" + response.code() + "] - " + json.get("error"));
            } else {
                throw new Exception("Error authenticating user[" + response.code() + "] - " + payloadString);
            }
        } else {
            throw new Exception("Error authenticating user[] - undefined error");
        }
    }

    /**
     * Fetches the given URL with GET and returns firebase_token, firebase_uid, firebase_url and
     * firebase_user from the reply. Unlike the other two methods, an HTTP failure returns null
     * instead of throwing.
     */
    @Override
    public Bundle firebaseSignup(final String userUrl) throws Exception {
        Log.d(TAG, "firebaseSignup(" + userUrl + ")");
        Request request = new Request.Builder().url(userUrl).get().build();

        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            Log.d(TAG, "Success!!");
            final String payloadString = response.body().string();
            JSONObject json = new JSONObject(payloadString);
            // Only the field names are logged, the response carries the Firebase token
            Log.d(TAG, "Response fields: " + json.names());

            Bundle data = new Bundle();
            final String firebaseToken = json.getString("firebase_token");
            final String firebaseUid = json.getString("firebase_uid");
            final String firebaseUrl = json.getString("firebase_url");
            final String firebaseUser = json.getString("firebase_user");

            data.putString("firebase_token", firebaseToken);
            data.putString("firebase_uid", firebaseUid);
            data.putString("firebase_url", firebaseUrl);
            data.putString("firebase_user", firebaseUser);
            return data;
        } else if (response != null && !response.isSuccessful()) {
            Log.d(TAG, "FAIL!!");
            // Closing the unread body frees the connection; on the success path, string() closes
            // it.
            response.body().close();
        } else {
            Log.d(TAG, "UNKNOWN!");
        }
        // Reached only on failure, so callers tell failure from success by the null.
        return null;
    }
}
