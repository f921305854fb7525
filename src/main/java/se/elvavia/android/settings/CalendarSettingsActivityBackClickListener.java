/*
 * Back-button handler that closes the calendar settings screen by finishing its activity.
 */
package se.elvavia.android.settings;

import android.view.View;

class CalendarSettingsActivityBackClickListener implements View.OnClickListener {

    final CalendarSettingsActivity activity;

    CalendarSettingsActivityBackClickListener(CalendarSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
