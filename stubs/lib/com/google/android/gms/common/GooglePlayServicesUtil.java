package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Stands in for Play services' GooglePlayServicesUtil: the dialog telling why Play services failed. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** SERVICE_MISSING (1) for the callers that would go on to push messaging (Mixpanel), which isn't stood in for. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
