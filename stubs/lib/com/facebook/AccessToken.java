/*
 * Stand-in for com.facebook.AccessToken of the Facebook Android SDK 4.x. Plain: a token string; the
 * current token is kept in the app's preferences (as the real SDK does) and its changes are told to
 * every AccessTokenTracker that is tracking.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY = "token";
    private static AccessToken sCurrent;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Stores the token (null: logged out) and tells the trackers when it changed. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = sCurrent;
        sCurrent = token;
        SharedPreferences.Editor prefs = prefs(FacebookSdk.getApplicationContext()).edit();
        if (token == null) {
            prefs.remove(KEY);
        } else {
            prefs.putString(KEY, token.getToken());
        }
        prefs.apply();
        if (old != token) {
            AccessTokenTracker.notifyChanged(old, token);
        }
    }

    static void load(Context context) {
        String token = prefs(context).getString(KEY, null);
        sCurrent = token == null ? null : new AccessToken(token);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
