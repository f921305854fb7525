/*
 * Click handler that disables the sign-in activity's buttons and then calls submit, so further
 * taps are blocked before submission begins.
 */
package se.elvavia.android.auth;

import android.view.View;

class SignInSubmitListener implements View.OnClickListener {
    private final SignInActivity activity;

    public SignInSubmitListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.disableButtons();
        activity.submit();
    }

}
