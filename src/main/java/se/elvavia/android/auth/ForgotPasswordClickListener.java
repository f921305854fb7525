/*
 * Click handler that asks the authenticator activity to show its forgot-password dialog, holding
 * only the activity reference it was given.
 */
package se.elvavia.android.auth;

import android.view.View;

class ForgotPasswordClickListener implements View.OnClickListener {
    private final FloAuthenticatorActivity activity;

    public ForgotPasswordClickListener(FloAuthenticatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showForgotPasswordDialog();
    }

}
