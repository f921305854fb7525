package se.elvavia.android.activities;

import android.os.Bundle;

import se.elvavia.android.R;

/**
 * The licenses of the libraries the app uses (assets/license.html), opened from the settings menus.
 */
public class LicenseActivity extends InfoPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.action_license, "license.html", new LicenseWebChromeClient(this));
    }
}
