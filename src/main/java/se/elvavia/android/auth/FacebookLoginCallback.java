/*
 * Reports the server login that follows a Facebook sign-in. Each outcome is logged to analytics
 * through the activity's mMixpanel field, together with the Facebook token. On success it calls
 * openFloActivity; on failure it shows a toast and re-enables the buttons.
 */
package se.elvavia.android.auth;

import android.widget.Toast;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloUtils;
import se.elvavia.android.flocloud.FloError;
import se.elvavia.android.interfaces.LoginCallback;

class FacebookLoginCallback implements LoginCallback {
    private final String token;
    private final FacebookLoginListener listener;

    public FacebookLoginCallback(FacebookLoginListener listener, String token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void onLoginSuccess() {
        FloAnalytics.Facebook.loginSuccess(listener.activity.mMixpanel, token);
        listener.activity.openFloActivity();
    }

    @Override
    public void onLoginFailed() {
        FloAnalytics.Facebook.loginFailed(listener.activity.mMixpanel, token, null);
        Toast.makeText(listener.activity, "Failed to login to Facebook", Toast.LENGTH_SHORT).show();
        // The click listeners disabled the buttons before login began, so re-enabling them here
        // lets the user retry.
        listener.activity.enableButtons();
    }

    @Override
    public void onLoginFailed(FloError error) {
        // The error text is looked up twice, once for analytics and once for the toast.
        FloAnalytics.Facebook.loginFailed(listener.activity.mMixpanel, token, FloUtils.FloCloud.getErrorText(listener.activity.getApplicationContext(), error));
        Toast.makeText(listener.activity, FloUtils.FloCloud.getErrorText(listener.activity.getApplicationContext(), error), Toast.LENGTH_SHORT).show();
        listener.activity.enableButtons();
    }

}
