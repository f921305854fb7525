/*
 * Back-button handler that closes the Flo backgrounds settings screen by finishing its activity.
 */
package se.elvavia.android.settings;

import android.view.View;

class FloBackgroundsSettingsActivityBackClickListener implements View.OnClickListener {

    final FloBackgroundsSettingsActivity activity;

    FloBackgroundsSettingsActivityBackClickListener(FloBackgroundsSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
