/*
 * Click handler that has the authenticator activity run showSimplidayLogin, holding only that
 * activity reference.
 */
package se.elvavia.android.auth;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
    private final FloAuthenticatorActivity activity;

    public LoginClickListener(FloAuthenticatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSimplidayLogin();
    }

}
