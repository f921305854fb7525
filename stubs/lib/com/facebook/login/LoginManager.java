/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK 4.x (Facebook's sign-in dialog
 * can't be had here). Plain: the "dialog" answers at once, on the main looper, as the Facebook user of
 * this device: it makes accountToken the current access token and hands it to the registered callback;
 * with no account (accountToken null) the user cancels.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    /** The Facebook account's access token that the stand-in signs in with; the host may change it. */
    public static String accountToken = "facebook-stand-in-token";

    private static final LoginManager sInstance = new LoginManager();
    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String token = accountToken;
        final FacebookCallback<LoginResult> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken accessToken = new AccessToken(token);
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /** Signs the Facebook user out: no current access token (trackers are told). */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
