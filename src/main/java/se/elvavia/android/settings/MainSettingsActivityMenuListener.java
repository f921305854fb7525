package se.elvavia.android.settings;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import se.elvavia.android.R;

/**
 * Handles the main settings toolbar menu by routing each known item to MainSettingsActivity's own
 * static page openers, with the activity passed as context.
 */
class MainSettingsActivityMenuListener implements Toolbar.OnMenuItemClickListener {

    final MainSettingsActivity activity;

    MainSettingsActivityMenuListener(MainSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // The five handled ids each return true, marking the click as consumed.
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

        // Other ids fall through and return false, so the click is reported as not handled.
        return false;
    }
}
