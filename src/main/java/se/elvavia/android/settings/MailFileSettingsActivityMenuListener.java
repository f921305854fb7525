package se.elvavia.android.settings;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import se.elvavia.android.R;

/**
 * Handles the mail file settings toolbar menu. Unlike the other settings menus, it calls the
 * activity's own page methods rather than the static openers in MainSettingsActivity.
 */
class MailFileSettingsActivityMenuListener implements Toolbar.OnMenuItemClickListener {

    final MailFileSettingsActivity activity;

    MailFileSettingsActivityMenuListener(MailFileSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // Each handled id returns true so the toolbar counts the click as consumed.
        switch (id) {
            case R.id.action_faq:
                activity.openFAQ();
                return true;
            case R.id.action_feedback:
                activity.openFeedback();
                return true;
            case R.id.action_securityprivacy:
                activity.openSecurityAndPrivacy();
                return true;
            case R.id.action_useragreement:
                activity.openUserAgreement();
                return true;
            case R.id.action_license:
                activity.openLicense();
                return true;
        }

        // Ids outside the five cases return false, leaving the click unhandled.
        return false;
    }
}
