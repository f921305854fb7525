/*
 * Click handler that has the authenticator activity run showSimplidayRegister, holding only that
 * activity reference.
 */
package se.elvavia.android.auth;

import android.view.View;

class RegisterClickListener implements View.OnClickListener {
    private final FloAuthenticatorActivity activity;

    public RegisterClickListener(FloAuthenticatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSimplidayRegister();
    }

}
