/*
 * Back-button handler that closes the mail file settings screen by finishing its activity.
 */
package se.elvavia.android.settings;

import android.view.View;

class MailFileSettingsActivityBackClickListener implements View.OnClickListener {

    final MailFileSettingsActivity activity;

    MailFileSettingsActivityBackClickListener(MailFileSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
