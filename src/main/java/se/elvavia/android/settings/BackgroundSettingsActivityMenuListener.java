package se.elvavia.android.settings;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import se.elvavia.android.R;

/**
 * Handles the background settings toolbar menu by sending each known item to the matching shared
 * page opener in MainSettingsActivity, with this activity as the context.
 */
class BackgroundSettingsActivityMenuListener implements Toolbar.OnMenuItemClickListener {

    final BackgroundSettingsActivity activity;

    BackgroundSettingsActivityMenuListener(BackgroundSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();

        // Five items are handled here; each one returns true so the toolbar treats the click as
        // consumed.
        switch (id) {
            case R.id.action_faq:
                MainSettingsActivity.openFAQ(activity);
                return true;
            case R.id.action_feedback:
                MainSettingsActivity.openFeedback(activity);
                return true;
            case R.id.action_securityprivacy:
                MainSettingsActivity.openSecurityAndPrivacy(activity);
                return true;
            case R.id.action_useragreement:
                MainSettingsActivity.openUserAgreement(activity);
                return true;
            case R.id.action_license:
                MainSettingsActivity.openLicense(activity);
                return true;
        }

        // Any other id returns false, which leaves the click for other handlers.
        return false;
    }
}
