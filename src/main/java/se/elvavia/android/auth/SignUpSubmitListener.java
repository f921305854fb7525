/*
 * Click handler that disables the sign-up activity's buttons and then calls submit, so further
 * taps are blocked before submission begins.
 */
package se.elvavia.android.auth;

import android.view.View;

class SignUpSubmitListener implements View.OnClickListener {
    private final SignUpActivity activity;

    public SignUpSubmitListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.disableButtons();
        activity.submit();
    }

}
