/*
 * Back-button handler that closes the background settings screen by finishing its activity.
 */
package se.elvavia.android.settings;

import android.view.View;

class BackgroundSettingsActivityBackClickListener implements View.OnClickListener {

    final BackgroundSettingsActivity activity;

    BackgroundSettingsActivityBackClickListener(BackgroundSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
