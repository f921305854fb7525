package se.elvavia.android.auth;

import android.view.View;

class SignUpCancelListener implements View.OnClickListener {
    private final SignUpActivity activity;

    public SignUpCancelListener(SignUpActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
