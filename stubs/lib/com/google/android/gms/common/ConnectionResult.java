package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stands in for Play services' ConnectionResult, the reason a GoogleApiClient failed to connect.
 * The stand-in client always connects, so no result ever has a resolution to start.
 */
public class ConnectionResult {

    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return 0;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
