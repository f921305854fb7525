/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK 4.x (a sign-in service that can't be
 * had here). Plain: it keeps the application context and reads back the access token stored last time.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sContext;

    private FacebookSdk() {
    }

    /** Must run before AccessTokenTracker or LoginManager are used, as in the real SDK. */
    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        AccessToken.load(sContext);
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    static synchronized Context getApplicationContext() {
        if (sContext == null) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return sContext;
    }
}
