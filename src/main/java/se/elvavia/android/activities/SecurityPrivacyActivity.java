package se.elvavia.android.activities;

import android.os.Bundle;

import se.elvavia.android.R;

/**
 * How the app keeps the user's data (assets/security_privacy.html), opened from the settings menus.
 */
public class SecurityPrivacyActivity extends InfoPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.action_securityprivacy, "security_privacy.html", new SecurityPrivacyWebChromeClient(this));
    }
}
