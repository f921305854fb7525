package se.elvavia.android.settings;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import se.elvavia.android.R;

/**
 * Handles the Flo backgrounds settings toolbar menu by sending each known item to the matching
 * static page opener in MainSettingsActivity, with this activity as the context.
 */
class FloBackgroundsSettingsActivityMenuListener implements Toolbar.OnMenuItemClickListener {

    final FloBackgroundsSettingsActivity activity;

    FloBackgroundsSettingsActivityMenuListener(FloBackgroundsSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();

        // All five handled items return true to mark the click as consumed by this listener.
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

        // An unlisted id returns false, so the toolbar does not treat the click as handled.
        return false;
    }
}
