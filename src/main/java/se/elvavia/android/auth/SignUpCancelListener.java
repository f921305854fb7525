/*
 * Click handler that closes the sign-up activity by calling finish; it does no other cleanup.
 */
package se.elvavia.android.auth;

import android.view.View;

class SignUpCancelListener implements View.OnClickListener {
    private final SignUpActivity activity;

    public SignUpCancelListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
