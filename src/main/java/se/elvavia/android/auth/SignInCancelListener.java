/*
 * Click handler that closes the sign-in activity by calling finish; it does no other cleanup.
 */
package se.elvavia.android.auth;

import android.view.View;

class SignInCancelListener implements View.OnClickListener {
    private final SignInActivity activity;

    public SignInCancelListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
