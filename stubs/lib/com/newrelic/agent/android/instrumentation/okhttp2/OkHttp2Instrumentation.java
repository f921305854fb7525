package com.newrelic.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * Stand-in for New Relic's Android agent instrumentation of OkHttp 2
 * (com.newrelic.agent.android:android-agent, not served here): the members the app calls, passed
 * straight to the plain OkHttp calls with no timing.
 */
public final class OkHttp2Instrumentation {

    private OkHttp2Instrumentation() {
    }

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
