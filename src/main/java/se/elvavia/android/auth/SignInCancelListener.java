package se.elvavia.android.auth;

import android.view.View;

class SignInCancelListener implements View.OnClickListener {
    private final SignInActivity activity;

    public SignInCancelListener(SignInActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
