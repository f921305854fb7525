/*
 * Logs a user in to the app's server with a Facebook auth value, then obtains and stores Firebase
 * credentials. facebookAuth sends a GET to the api/facebook/auth path on the host named by
 * R.string.flo. It buffers the reply on OkHttp's thread and posts success or failure to the main
 * thread. login parses the server tokens and stores them with FloUtils.FloCloud.storeData, then
 * calls FloCloudService.generateFirebaseToken. It stores the Firebase values and signs in with
 * FirebaseHelper before calling onLoginSuccess. Failures at each stage go to onLoginFailed, as
 * FloError.SERVER_ERROR whenever no error name can be read from the server.
 */
package se.elvavia.android.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.flocloud.FloCloudCallback;
import se.elvavia.android.flocloud.FloCloudService;
import se.elvavia.android.flocloud.FloError;
import se.elvavia.android.interfaces.LoginCallback;

public class FacebookHelper {

    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from it throws
     * UnsupportedOperationException.
     */
    public static final List<String> PERMISSIONS = Arrays.asList("email");
    /**
     * One static client serves every facebookAuth call, so its connection pool is shared across
     * logins.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Only checks that a current Facebook access token exists; its expiry is not looked at.
     */
    public static boolean isLoggedIn()  {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    public static void register(final Context ctx, String auth, final LoginCallback loginCallback) {
    }

    /**
     * The callbacks below run on the main thread because facebookAuth posts them through a
     * main-looper Handler.
     */
    public static void login(final Context ctx, String auth, final LoginCallback loginCallback) {
        facebookAuth(ctx, auth, new FloCloudCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // The body was already read off the network thread by
                    // FloCloudService.buffered, so reading it here does not block on the network.
                    JSONObject json = new JSONObject(response.body().string());
                    // getString throws JSONException if any of the four keys is missing; all four
                    // are read before anything is stored, so a partial reply stores nothing.
                    String refreshToken = json.getString("refresh_token");
                    String accessToken = json.getString("token");
                    String userUri = json.getString("user");
                    String userid = json.getString("userid");
                    Bundle bundle = new Bundle();
                    bundle.putString("user_url", userUri);
                    bundle.putString("token", accessToken);
                    bundle.putString("refresh_token", refreshToken);
                    bundle.putString("userid", userid);

                    // The server tokens are stored before the Firebase step, so they stay stored
                    // even if that step later fails.
                    FloUtils.FloCloud.storeData(ctx, bundle);

                    // The user URI taken from the first reply is what the Firebase token request
                    // is made for.
                    FloCloudService.generateFirebaseToken(ctx, userUri, new FloCloudCallback() {
                        @Override
                        public void onSuccess(Response response) {
                            JSONObject json = null;
                            try {
                                json = new JSONObject(response.body().string());
                                // As above, all four Firebase keys must be present before the
                                // bundle is built and stored.
                                String firebaseToken = json.getString("firebase_token");
                                String firebaseUid = json.getString("firebase_uid");
                                String firebaseUrl = json.getString("firebase_url");
                                String firebaseUser = json.getString("firebase_user");
                                Bundle bundle = new Bundle();
                                bundle.putString("firebase_token", firebaseToken);
                                bundle.putString("firebase_uid", firebaseUid);
                                bundle.putString("firebase_url", firebaseUrl);
                                bundle.putString("firebase_user", firebaseUser);

                                FloUtils.Firebase.storeData(ctx, bundle);
                                FirebaseHelper.UserHelper.loginCustom(firebaseToken);

                                // Both tokens are stored, the user is logged in
                                loginCallback.onLoginSuccess();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An unreadable body or malformed JSON in the Firebase reply both
                                // map to SERVER_ERROR.
                                loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                            }
                        }

                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A transport failure of the Firebase request loses the IOException
                            // detail and reports only SERVER_ERROR.
                            loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                        }

                        @Override
                        public void onFailure(Response response) {
                            try {
                                JSONObject json = new JSONObject(response.body().string());
                                // The server's error string must match a FloError constant name
                                // exactly; an unknown one counts as SERVER_ERROR.
                                FloError error = FloError.valueOf(json.getString("error"));
                                loginCallback.onLoginFailed(error);
                            } catch (JSONException | IllegalArgumentException e) {
                                e.printStackTrace();
                                loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                            }
                        }
                    });



                } catch (IOException e) {
                    e.printStackTrace();
                    loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure of the auth request, such as no network, reports
                // SERVER_ERROR.
                loginCallback.onLoginFailed(FloError.SERVER_ERROR);
            }

            @Override
            public void onFailure(Response response) {
                JSONObject json;
                try {
                    // new String(bytes) uses the platform default charset, which on Android is
                    // UTF-8.
                    json = new JSONObject(new String(response.body().bytes()));
                    // Same name-to-FloError mapping as the Firebase failure path; an unknown name
                    // throws IllegalArgumentException, caught below as SERVER_ERROR.
                    FloError error = FloError.valueOf(json.getString("error"));
                    loginCallback.onLoginFailed(error);
                } catch (IOException e) {
                    e.printStackTrace();
                    loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    loginCallback.onLoginFailed(FloError.SERVER_ERROR);
                }
            }
        });
    }

    private static void facebookAuth(Context ctx, String auth, final FloCloudCallback callback) {
        Uri.Builder builder = new Uri.Builder();
        // appendQueryParameter percent-encodes the value, so an auth of "a b" is sent as
        // auth=a%20b.
        builder.scheme("https")
                .authority(ctx.getString(R.string.flo))
                .appendPath("api")
                .appendPath("facebook")
                .appendPath("auth")
                .appendQueryParameter("auth", auth);

        String uri = builder.build().toString();

        // OkHttp runs enqueue callbacks on a background thread; the body is read there, and results
        // are posted here so the callback runs on the main thread.
        final Handler mainHandler = new Handler(ctx.getApplicationContext().getMainLooper());
        Request.Builder builderReq = new Request.Builder().url(uri).get();

        Request request;
        // builderReq is always a Request.Builder, so the instrumented build is the branch that
        // runs.
        if (!(builderReq instanceof Request.Builder)) {
            request = builderReq.build();
        } else {
            request = OkHttp2Instrumentation.build(builderReq);
        }

        // client is always an OkHttpClient, so the instrumented call below is the branch that
        // runs; both branches use the same callback logic.
        if (!(client instanceof OkHttpClient)) {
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
                    // When buffered returns null, nothing is posted from here; buffered is given
                    // this Callback.
                    final Response response = FloCloudService.buffered(networkResponse, this);
                    if (response == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // isSuccessful means a code from 200 to 299; a 401, for example, goes
                            // to onFailure(Response), where login parses the error name.
                            if (!response.isSuccessful()) {
                                callback.onFailure(response);
                            } else {
                                callback.onSuccess(response);
                            }
                        }
                    });
                }
            });
        } else {
            // Same behaviour as the branch above, but through the instrumented call.
            OkHttp2Instrumentation.newCall(client, request).enqueue(new Callback() {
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
                    final Response response = FloCloudService.buffered(networkResponse, this);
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
    }

}
