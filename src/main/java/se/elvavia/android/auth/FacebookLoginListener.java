/*
 * Receives the Facebook SDK login result. On success it passes the access token string to
 * FacebookHelper.login, with a FacebookLoginCallback that reports the server outcome. Cancel and
 * error only re-enable the activity's buttons.
 */
package se.elvavia.android.auth;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import se.elvavia.android.helpers.FacebookHelper;

class FacebookLoginListener implements FacebookCallback<LoginResult> {
    /**
     * Public so FacebookLoginCallback can reach the activity through this listener.
     */
    public final FloAuthenticatorActivity activity;

    public FacebookLoginListener(FloAuthenticatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        final String accessTokenString = accessToken.getToken();
        FacebookHelper.login(this.activity.getApplicationContext(), accessTokenString, new FacebookLoginCallback(this, accessTokenString));
    }

    @Override
    public void onCancel() {
        activity.enableButtons();
    }

    @Override
    public void onError(FacebookException exception) {
        activity.enableButtons();
    }

}
