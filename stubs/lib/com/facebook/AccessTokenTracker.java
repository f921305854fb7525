/*
 * Stand-in for com.facebook.AccessTokenTracker of the Facebook Android SDK 4.x. Plain: tracking starts in
 * the constructor (the SDK must be initialized) and changes arrive on the thread that set the token.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTracking = new ArrayList<>();

    public AccessTokenTracker() {
        FacebookSdk.getApplicationContext();
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (sTracking) {
            if (!sTracking.contains(this)) {
                sTracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (sTracking) {
            sTracking.remove(this);
        }
    }

    static void notifyChanged(AccessToken old, AccessToken current) {
        List<AccessTokenTracker> trackers;
        synchronized (sTracking) {
            trackers = new ArrayList<>(sTracking);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(old, current);
        }
    }
}
