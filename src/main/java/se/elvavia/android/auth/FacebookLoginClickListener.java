/*
 * Click handler that starts a Facebook SDK login from the authenticator activity, using
 * FacebookHelper.PERMISSIONS as read permissions.
 */
package se.elvavia.android.auth;

import android.view.View;

import com.facebook.login.LoginManager;

import se.elvavia.android.helpers.FacebookHelper;

class FacebookLoginClickListener implements View.OnClickListener {
    private final FloAuthenticatorActivity activity;

    public FacebookLoginClickListener(FloAuthenticatorActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
        // The buttons go off first so a second tap can't start another login; the Facebook
        // listener and callback turn them back on.
        activity.disableButtons();
        LoginManager.getInstance().logInWithReadPermissions(this.activity, FacebookHelper.PERMISSIONS);
    }
}
