/*
 * Back-button handler that closes the main settings screen by finishing its activity.
 */
package se.elvavia.android.settings;

import android.view.View;

class MainSettingsActivityBackClickListener implements View.OnClickListener {

    final MainSettingsActivity activity;

    MainSettingsActivityBackClickListener(MainSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
