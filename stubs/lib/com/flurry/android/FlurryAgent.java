package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android:analytics, not served
 * here): the members the app calls. Nothing is sent anywhere; events are written to the log under
 * the tag "FlurryAgent", and only after init.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static volatile String sApiKey;

    private FlurryAgent() {
    }

    /** Starts the agent for the app with the given Flurry API key; call once, from the Application. */
    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    /** Logs one event with its parameters; dropped while the agent is not started. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sApiKey != null) {
            Log.i(TAG, eventId + " " + parameters);
        }
    }
}
