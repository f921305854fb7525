/*
 * Builds one switch per device calendar and keeps the stored selection in step with the switches.
 * Switch i in mList always stands for mCalendars.get(i), so the current selection is read straight
 * from the views rather than kept in a separate field. showSettings runs after creation and after
 * every change: it locks the only checked switch and refreshes the default-calendar and reminder
 * rows. Tapping either of those two rows opens a list dialog whose choice is written through
 * FloUtils.Calendars and then shown again.
 */
package se.elvavia.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.exceptions.NoCalendarsFoundException;
import se.elvavia.android.helpers.CalendarHelper;
import se.elvavia.android.models.Calendar;

/**
 * Which device calendars the timeline and the meeting form show, the calendar new meetings go to
 * and the reminder they get, all kept by FloUtils.Calendars. At least one calendar stays on.
 */
public class CalendarSettingsActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = CalendarSettingsActivity.class.getSimpleName();

    /** The device's calendars, in the order of the switches. */
    private List<Calendar> mCalendars = new ArrayList<>();
    /**
     * Holds only the calendar switches, added in the order of mCalendars; selectedCalendars and
     * showSettings cast every child to SwitchCompat and index mCalendars by child position.
     */
    private LinearLayout mList;
    private MixpanelAPI mMixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_settings);
        MainSettingsActivity.setUpToolbar(this, R.string.settings_calendars,
                new CalendarSettingsActivityBackClickListener(this),
                new CalendarSettingsActivityMenuListener(this));
        mMixpanel = MainSettingsActivity.mixpanel(this);
        mList = (LinearLayout) findViewById(R.id.calendar_settings_list);
        findViewById(R.id.calendar_settings_default).setOnClickListener(this);
        findViewById(R.id.calendar_settings_reminder).setOnClickListener(this);

        // The selection makes a local calendar on a device that has none.
        List<Long> selected = Arrays.asList(FloUtils.Calendars.getSelectedCalendars(this));
        // If getCalendars throws, mCalendars keeps its empty list, so no switches are added and
        // the screen still opens with only the two summary rows.
        try {
            mCalendars = CalendarHelper.getCalendars(this);
        } catch (NoCalendarsFoundException e) {
            Log.w(TAG, "no calendars on the device", e);
        }
        for (Calendar calendar : mCalendars) {
            // Inflated with attachToRoot false and added explicitly below, so each row gets
            // mList's layout params and its child index stays equal to its index in mCalendars.
            SwitchCompat row = (SwitchCompat) getLayoutInflater().inflate(R.layout.item_calendar_setting, mList, false);
            row.setText(calendar.getTitle());
            // A calendar whose id is not in the stored selection starts switched off.
            row.setChecked(selected.contains(calendar.getId()));
            // The listener is set after setChecked, so restoring the stored state neither logs
            // analytics nor rewrites the selection.
            row.setOnCheckedChangeListener(this);
            mList.addView(row);
        }
        // Runs once all rows exist, so the last-calendar lock and both summary rows show the
        // loaded state.
        showSettings();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            FloAnalytics.Settings.calendarEnableCalendar(mMixpanel);
        } else {
            FloAnalytics.Settings.calendarDisableCalendar(mMixpanel);
        }
        // The whole selection is rebuilt from all switches rather than patched for the one
        // toggled, so the stored list always matches the screen.
        FloUtils.Calendars.setSelectedCalendars(this, selectedCalendars());
        // Re-run so that a single remaining checked switch becomes disabled, or a locked one is
        // enabled again once a second calendar is on.
        showSettings();
    }

    @Override
    public void onClick(View v) {
        // One builder serves both rows; the branch below only sets the title and the items.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (v.getId() == R.id.calendar_settings_default) {
            // Only switched-on calendars are offered as the default; the list is final so the
            // dialog callback can map the tapped index back to an id.
            final List<Long> selected = selectedCalendars();
            String[] titles = new String[selected.size()];
            for (int i = 0; i < titles.length; i++) {
                // The ids come from mCalendars, so the lookup finds each of them.
                titles[i] = calendar(selected.get(i)).getTitle();
            }
            dialog.setTitle(R.string.calendars_default_title).setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes titles, which was built in the order of selected, so
                    // selected.get(which) is the tapped calendar's id.
                    FloUtils.Calendars.setDefaultCalendar(CalendarSettingsActivity.this, selected.get(which));
                    showSettings();
                }
            });
        } else {
            // R.array.calendar_reminder_minutes and R.array.calendar_reminders are read as
            // parallel arrays: dialog item i stands for minutes[i].
            final int[] minutes = getResources().getIntArray(R.array.calendar_reminder_minutes);
            dialog.setTitle(R.string.calendars_reminder_title).setItems(R.array.calendar_reminders,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FloUtils.Calendars.setDefaultReminder(CalendarSettingsActivity.this, minutes[which]);
                            FloAnalytics.Settings.calendarChangeDefaultReminder(mMixpanel, minutes[which]);
                            showSettings();
                        }
                    });
        }
        dialog.show();
    }

    /** The ids of the calendars switched on, in device order. */
    private List<Long> selectedCalendars() {
        // Reads the switches by position; for example, three calendars switched on, off, on give
        // the first and third ids.
        List<Long> selected = new ArrayList<>();
        for (int i = 0; i < mCalendars.size(); i++) {
            if (((SwitchCompat) mList.getChildAt(i)).isChecked()) {
                selected.add(mCalendars.get(i).getId());
            }
        }
        return selected;
    }

    /**
     * Linear search by id; returns null when no loaded calendar has that id, such as a stored
     * default no longer on the device, which showSettings shows as an empty title.
     */
    private Calendar calendar(long id) {
        for (Calendar calendar : mCalendars) {
            if (calendar.getId() == id) {
                return calendar;
            }
        }
        return null;
    }

    /** The last calendar on can't be switched off; the two rows say what is chosen. */
    private void showSettings() {
        List<Long> selected = selectedCalendars();
        for (int i = 0; i < mList.getChildCount(); i++) {
            SwitchCompat row = (SwitchCompat) mList.getChildAt(i);
            // A switch is disabled only when it is checked and is the sole checked one: with one
            // calendar selected, that row is locked while unchecked rows stay enabled, so the
            // selection can't become empty.
            row.setEnabled(!(row.isChecked() && selected.size() == 1));
        }
        try {
            // If getDefaultCalendar throws NoCalendarsFoundException, the default row keeps the
            // text it had before.
            Calendar calendar = calendar(FloUtils.Calendars.getDefaultCalendar(this));
            ((TextView) findViewById(R.id.calendar_settings_default)).setText(
                    getString(R.string.calendars_default, calendar == null ? "" : calendar.getTitle()));
        } catch (NoCalendarsFoundException e) {
            Log.w(TAG, "no default calendar", e);
        }
        int[] minutes = getResources().getIntArray(R.array.calendar_reminder_minutes);
        String[] labels = getResources().getStringArray(R.array.calendar_reminders);
        int reminder = FloUtils.Calendars.getDefaultReminder(this);
        // Falls back to the last label when the stored minutes match no entry; for example,
        // minutes {0, 10, 30} with 15 stored shows labels[2]. There is no break, so if an entry is
        // duplicated the later match wins.
        String label = labels[labels.length - 1];
        for (int i = 0; i < minutes.length; i++) {
            if (minutes[i] == reminder) {
                label = labels[i];
            }
        }
        ((TextView) findViewById(R.id.calendar_settings_reminder)).setText(getString(R.string.calendars_reminder, label));
    }
}
