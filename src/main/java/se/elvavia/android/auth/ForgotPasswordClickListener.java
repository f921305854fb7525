package se.elvavia.android.auth;

import android.view.View;

class ForgotPasswordClickListener implements View.OnClickListener {
    private final FloAuthenticatorActivity activity;

    public ForgotPasswordClickListener(FloAuthenticatorActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.showForgotPasswordDialog();
    }

}
