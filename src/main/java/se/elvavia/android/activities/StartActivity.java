package se.elvavia.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import se.elvavia.android.FloUtils;
import se.elvavia.android.auth.FloAuthenticatorActivity;

/**
 * The launcher: opens the main screen when a Flo cloud session is stored (an e-mail or Facebook sign-in;
 * a Facebook token alone is none), else the landing screen, and goes away.
 */
public class StartActivity extends Activity {
    public static final String TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = hasSession(this) ? FloActivity.class : FloAuthenticatorActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }

    static boolean hasSession(Context ctx) {
        return FloUtils.FloCloud.getAccessToken(ctx) != null;
    }
}
