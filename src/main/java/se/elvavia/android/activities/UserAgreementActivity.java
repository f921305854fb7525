package se.elvavia.android.activities;

import android.os.Bundle;

import se.elvavia.android.R;

/**
 * The terms of use (assets/user_agreement.html), opened from the settings menus.
 */
public class UserAgreementActivity extends InfoPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.action_useragreement, "user_agreement.html", new UserAgreementWebChromeClient(this));
    }
}
