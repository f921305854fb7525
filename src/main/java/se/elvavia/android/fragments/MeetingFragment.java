/*
 * Form for creating a calendar event. It collects the title, start and end, the all-day flag, the
 * target calendar, a reminder, a recurrence rule, a note, a location, attendees and attachments,
 * builds ContentValues from them and hands the values, the attendees and a copy of the attachments
 * to MeetingHelper.CreateMeetingTask. A start time, and optionally a title, note and attachment
 * filename, arrive as fragment arguments; onCreate parses them, and onViewCreated binds the views
 * and then calls loadForm to fill them. The date and time pickers keep mStart, mEnd and the shared
 * duration in length consistent with each other. A GoogleApiClient is built in onAttach, connected
 * in onStart and dropped in onStop, and it feeds place suggestions to the location field.
 */
package se.elvavia.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import se.elvavia.android.CircleTransform;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.adapters.PlaceAutocompleteAdapter;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.exceptions.CalendarNotFoundException;
import se.elvavia.android.exceptions.NoCalendarsFoundException;
import se.elvavia.android.helpers.ContactHelper;
import se.elvavia.android.helpers.DropBoxHelper;
import se.elvavia.android.helpers.MeetingHelper;
import se.elvavia.android.helpers.OneDriveHelper;
import se.elvavia.android.helpers.calendar.CalendarFinder;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.interfaces.CreateFloObjectButtonListener;
import se.elvavia.android.models.Attendee;
import se.elvavia.android.models.Contact;

/**
 * Must be hosted inside a CoreDialog: updateToggleText, toggleMoreOptions and save all cast
 * getParentFragment to it, so any other parent throws ClassCastException.
 */
public class MeetingFragment extends AssetFragment implements CreateFloObjectButtonListener {

    private static final String TAG = MeetingFragment.class.getSimpleName();

    private static final String ARG_STARTTIME = "arg_starttime";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_NOTE = "arg_note";
    private static final String ARG_ASSET_FILENAME = "arg_asset_filename";

    /**
     * Used both by addAttendeeClickListener when it launches the contact picker and by the
     * matching case in onActivityResult, so the two stay tied to this one value.
     */
    private static final int REQUEST_PICK_CONTACT = 1502;

    /**
     * Request code for the Play services resolution screen; its result clears mResolvingError in
     * onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Bundle key that carries mResolvingError across recreation, written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Latitude from -85 to 85 with the full longitude range, so the bias handed to the place
     * autocomplete adapter spans the whole map.
     */
    private static final LatLngBounds BOUNDS_WORLD = new LatLngBounds(
            new LatLng(-85, -180), new LatLng(85, 180));

    /**
     * True while a resolution screen is pending, or after a failure that had no resolution.
     * onStart skips connect while it is set, and only the REQUEST_RESOLVE_ERROR result clears it.
     */
    private boolean mResolvingError;
    /**
     * Built in onAttach, which runs before onViewCreated, so it already exists when the
     * autocomplete adapter receives it there.
     */
    private GoogleApiClient googleApiClient;
    private PlaceAutocompleteAdapter mAdapter;

    private ScrollView scrollView;
    private ImageView mAttendeeIcon;
    private LinearLayout mAttendees;
    private TextView mAttendeesHint;
    private ProgressBar mAttendeesFindProgress;

    private EditText mAttendeeManual;
    private View mAttendeeManualContainer;
    private ImageView mCalendarImage;

    private View mMoreContainer;
    private EditText mTitle;
    private TextView mStartDate;
    private TextView mStartTime;
    private TextView mEndDate;
    private TextView mEndTime;
    private TextView mRecurring;
    private TextView mReminder;
    private TextView mReminderHint;
    private EditText mNote;
    private AutoCompleteTextView mLocation;

    private se.elvavia.android.models.Calendar mMeetingCalendar;

    private Calendar mTempCalendar;
    /**
     * Event start and end. They come from the arguments in onCreate or from the activity's focus
     * time in loadForm, and every picker listener edits them in place and then refreshes the
     * matching labels.
     */
    private Calendar mStart;
    private Calendar mEnd;

    /**
     * Label formats: weekday, day of month and short month name for dates, and 24-hour hours and
     * minutes for times. Both are fixed to UK wording whatever the device locale is.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("EEE d MMM", Locale.UK);
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * Values from the optional arguments. Null means the matching field keeps its empty or
     * layout-defined text.
     */
    String loadedTitle = null;
    String loadedAssetFilename = null;
    String loadedNote = null;

    /**
     * Attendees that save passes on. Each entry has a chip in mAttendees tagged with its email,
     * and removeAttendee keeps the list and the chips in step.
     */
    private List<Attendee> mAttendeeList = new ArrayList<>();
    private NumberPicker mCalendar;
    private CheckBox mAllDay;

    /**
     * Event duration in milliseconds, one hour at first. Start edits move the end by this amount;
     * end edits recompute it, unless the new end falls before the start.
     */
    private long length = TimeUnit.HOURS.toMillis(1);

    /**
     * Carries only the start time. Title, note and asset keys are absent, so onCreate leaves their
     * loaded fields null.
     */
    public static MeetingFragment newInstance(long timestamp) {
        MeetingFragment fragment = new MeetingFragment();
        Bundle args = bundleFactory(timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes a boxed Long, so a null can be stored. onCreate reads it with getLong, which yields 0
     * for a null value and puts the start at the epoch; save then rejects that start with
     * start_time_required.
     */
    public static Bundle bundleFactory(Long startTime) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_STARTTIME, startTime);
        return args;
    }

    /**
     * Full argument set for a form filled in advance. onCreate reads each key only when
     * containsKey finds it, and a key stored with a null value still counts as present.
     */
    public static Bundle bundleFactory(long startTime, String title, String note, String assetFilename) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_STARTTIME, startTime);
        args.putSerializable(ARG_TITLE, title);
        args.putSerializable(ARG_NOTE, note);
        args.putSerializable(ARG_ASSET_FILENAME, assetFilename);
        return args;
    }

    public MeetingFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are parsed before any view exists. Without arguments mStart stays null, and
     * loadForm falls back to the activity's focus time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Long timestamp = getArguments().getLong(ARG_STARTTIME);
            mStart = Calendar.getInstance(Locale.getDefault());
            mStart.setTimeInMillis(timestamp);
            mEnd = Calendar.getInstance(Locale.getDefault());
            // The end starts one length after the start, so a start at 10:00 gives an end at
            // 11:00.
            mEnd.setTimeInMillis(mStart.getTimeInMillis() + length);

            // Check for stored title
            if (getArguments().containsKey(ARG_TITLE)) {
                loadedTitle = getArguments().getString(ARG_TITLE);
            }

            // Check for stored note
            if (getArguments().containsKey(ARG_NOTE)) {
                loadedNote = getArguments().getString(ARG_NOTE);
            }

            // Check for stored Asset filename
            if (getArguments().containsKey(ARG_ASSET_FILENAME)) {
                loadedAssetFilename = getArguments().getString(ARG_ASSET_FILENAME);
            }
        }

        // A recreated fragment that was waiting on a resolution screen gets the flag back, so
        // onStart does not reconnect while that screen is still open.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
    }

    /**
     * Saves only the resolution flag; onCreate reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /**
     * Paired with onStop. Connects each time the fragment starts, unless a connection error is
     * being resolved.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mResolvingError) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting, container, false);
    }

    /**
     * Binds every view field before loadForm runs, because loadForm, loadCalendarsIntoSpinner and
     * updateToggleText read mCalendar, mCalendarImage, the date labels, mTitle, mNote and
     * mMoreContainer.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (ScrollView) view.findViewById(R.id.fragment_meeting_scrollview);

        mMoreContainer = view.findViewById(R.id.fragment_meeting_more_container);

        mTitle = (EditText) view.findViewById(R.id.fragment_meeting_title);
        // Tints the edit text's background, which is its underline, with the accent colour;
        // SRC_ATOP keeps the drawable's own shape.
        mTitle.getBackground().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);

        LinearLayout calendarToggle = (LinearLayout) view.findViewById(R.id.fragment_meeting_calendar_toggle);
        // Shows or hides the calendar picker. mCalendar is assigned a few lines below, but the
        // listener reads the field only when clicked. A click on the picker itself hides it again
        // (see loadCalendarsIntoSpinner).
        calendarToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCalendar.getVisibility() != View.VISIBLE) {
                    mCalendar.setVisibility(View.VISIBLE);
                } else {
                    mCalendar.setVisibility(View.GONE);
                }
            }
        });

        mCalendar = (NumberPicker) view.findViewById(R.id.fragment_meeting_calendar_picker);
        mCalendarImage = (ImageView) view.findViewById(R.id.fragment_meeting_calendar_image);

        ImageView startIcon = (ImageView) view.findViewById(R.id.fragment_meeting_timeicon);
        // The icon and the four date and time labels share one listener, which dispatches on the
        // view id.
        startIcon.setOnClickListener(dateTimeClickListener);
        mStartDate = (TextView) view.findViewById(R.id.fragment_meeting_startdate);
        mStartDate.setOnClickListener(dateTimeClickListener);
        mStartTime = (TextView) view.findViewById(R.id.fragment_meeting_starttime);
        mStartTime.setOnClickListener(dateTimeClickListener);
        mEndDate = (TextView) view.findViewById(R.id.fragment_meeting_enddate);
        mEndDate.setOnClickListener(dateTimeClickListener);
        mEndTime = (TextView) view.findViewById(R.id.fragment_meeting_endtime);
        mEndTime.setOnClickListener(dateTimeClickListener);

        // Setup location entry
        mLocation = (AutoCompleteTextView) view.findViewById(R.id.fragment_meeting_location);
        mLocation.setOnItemClickListener(mAutocompleteClickListener);
        // The adapter receives googleApiClient from onAttach and the world-wide bounds; the client
        // is connected only later, in onStart.
        mAdapter = new PlaceAutocompleteAdapter(getFloActivity(), android.R.layout.simple_list_item_1,
                googleApiClient, BOUNDS_WORLD, null);
        mLocation.setAdapter(mAdapter);

        mAttendees = (LinearLayout) view.findViewById(R.id.fragment_meeting_participants);
        mAttendees.setOnClickListener(addAttendeeClickListener);
        mAttendeesFindProgress = (ProgressBar) view.findViewById(R.id.fragment_meeting_participant_process);
        mAttendeesHint = (TextView) view.findViewById(R.id.fragment_meeting_participants_hint);
        mAttendeeIcon = (ImageView) view.findViewById(R.id.fragment_meeting_participanticon);
        mAttendeeIcon.setOnClickListener(addAttendeeClickListener);

        mAttendeeManualContainer = view.findViewById(R.id.fragment_meeting_participant_manual_container);
        mAttendeeManual = (EditText) view.findViewById(R.id.fragment_meeting_participants_manual);
        Button attendeeManualAdd = (Button) view.findViewById(R.id.fragment_meeting_participants_manual_add);
        attendeeManualAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mAttendeeManual.getText().toString();
                // Empty input just closes the entry row. A valid address is added, and the row is
                // cleared and closed. Anything else shows an error toast and leaves the row open
                // for correction.
                if (StringUtils.isEmpty(email)) {
                    hideManualAddParticipant();
                } else if (StringUtils.isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    loadParticipantFromEmailOnly(email);
                    mAttendeeManual.setText("");
                    hideManualAddParticipant();
                } else {
                    Toast.makeText(getFloActivity(), R.string.bad_email_format,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The click area and the reminder icon both open the same reminder chooser.
        View reminderClickArea = view.findViewById(R.id.fragment_meeting_reminder_clickarea);
        reminderClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReminder();
            }
        });
        mReminder = (TextView) view.findViewById(R.id.fragment_meeting_reminder_text);
        mReminderHint = (TextView) view.findViewById(R.id.fragment_meeting_reminder_hint);
        // A new meeting starts with the default reminder of the calendar settings.
        int defaultReminder = FloUtils.Calendars.getDefaultReminder(getFloActivity());
        // -1 means the settings hold no default reminder, so mReminder keeps the text and
        // visibility the layout gives it.
        if (defaultReminder != -1) {
            mReminder.setText(getReminderTitle(defaultReminder));
            mReminder.setVisibility(View.VISIBLE);
        }
        ImageView reminderIcon = (ImageView) view.findViewById(R.id.fragment_meeting_remindericon);
        reminderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReminder();
            }
        });

        mRecurring = (TextView) view.findViewById(R.id.fragment_meeting_recurring);
        mRecurring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRecurring();
            }
        });

        mNote = (EditText) view.findViewById(R.id.fragment_meeting_note);

        mAllDay = (CheckBox) view.findViewById(R.id.fragment_meeting_allday);
        // Only hides start time, end date and end time. mStart and mEnd keep their values, and
        // save still writes both together with ALL_DAY set.
        mAllDay.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mStartTime.setVisibility(View.GONE);
                    mEndDate.setVisibility(View.GONE);
                    mEndTime.setVisibility(View.GONE);
                } else {
                    mEndDate.setVisibility(View.VISIBLE);
                    mEndTime.setVisibility(View.VISIBLE);
                    mStartTime.setVisibility(View.VISIBLE);
                }
            }
        });

        setupDataButtons(view);

        loadForm();

        // Makes the parent dialog's more/less label match mMoreContainer's starting visibility.
        updateToggleText();

        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard request is posted to the view's message queue, so it runs after the
                // current focus change has been handled.
                mTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getFloActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Requesting focus fires the listener above, which opens the keyboard as the form appears.
        mTitle.requestFocus();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fills the calendar picker from the user's selected calendar ids; picker index i stands for
     * calendarIds[i]. save reads getSelectedCalendars again and indexes it by the picker value, so
     * both calls must return the ids in the same order.
     */
    private void loadCalendarsIntoSpinner() {
        // Setup Calendar selection
        Long[] calendarIds = FloUtils.Calendars.getSelectedCalendars(getFloActivity());
        final se.elvavia.android.models.Calendar[] calendars = new se.elvavia.android.models.Calendar[calendarIds.length];
        String[] calendarNames = new String[calendarIds.length];

        CalendarFinder calendarFinder = new CalendarFinder(getActivity());
        int i;

        // An id the finder cannot resolve leaves null in calendars and calendarNames at that
        // index; the loop goes on with the next id.
        for (i = 0; i < calendarIds.length; i++) {
            try {
                se.elvavia.android.models.Calendar calendar =
                        calendarFinder.getCalendarById(Long.toString(calendarIds[i]));
                calendars[i] = calendar;
                calendarNames[i] = calendar.getTitle();
            } catch (CalendarNotFoundException e) {
                e.printStackTrace();
            }
        }
        mCalendar.setDisplayedValues(calendarNames);
        mCalendar.setMinValue(0);
        // The range runs from 0 to length - 1, so three calendars give picker values 0, 1 and 2.
        mCalendar.setMaxValue(calendarIds.length - 1);

        mCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendar.setVisibility(View.GONE);
            }
        });

        mCalendar.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                GradientDrawable shapeDrawable = new GradientDrawable();
                int w = mCalendarImage.getLayoutParams().width;
                // A corner radius of half the width turns the drawable into a circle when the
                // image is square, giving a colour dot for the chosen calendar.
                shapeDrawable.setCornerRadius(w / 2);
                shapeDrawable.setColor(calendars[newVal].getCalendarColor());
                mCalendarImage.setImageDrawable(shapeDrawable);
            }
        });

        try {
            long selectedCalendarId = FloUtils.Calendars.getDefaultCalendar(getFloActivity());
            int selectedIndex = 0;
            // If the default calendar sits at index 2, the picker selects 2. An id not in the list
            // keeps index 0, which is the first selected calendar.
            for (i = 0; i < calendarIds.length; i++) {
                if (calendarIds[i] == selectedCalendarId) {
                    selectedIndex = i;
                    break;
                }
            }
            mCalendar.setValue(selectedIndex);

            GradientDrawable shapeDrawable = new GradientDrawable();
            int w = mCalendarImage.getLayoutParams().width;
            shapeDrawable.setCornerRadius(w / 2);
            shapeDrawable.setColor(calendars[selectedIndex].getCalendarColor());
            mCalendarImage.setImageDrawable(shapeDrawable);
        } catch (NoCalendarsFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera button shows only on devices that report a camera, so dispatchTakePictureIntent
     * is never reached without one. The other four sources are always wired.
     */
    private void setupDataButtons(View view) {
        PackageManager pm = getFloActivity().getPackageManager();

        TextView dataButton = (TextView) view.findViewById(R.id.fragment_meeting_data_camera);
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            dataButton.setOnClickListener(dataButtonListener);
        } else {
            dataButton.setVisibility(View.GONE);
        }

        dataButton = (TextView) view.findViewById(R.id.fragment_meeting_data_photos);
        dataButton.setOnClickListener(dataButtonListener);

        dataButton = (TextView) view.findViewById(R.id.fragment_meeting_data_dropbox);
        dataButton.setOnClickListener(dataButtonListener);

        dataButton = (TextView) view.findViewById(R.id.fragment_meeting_data_gdrive);
        dataButton.setOnClickListener(dataButtonListener);

        dataButton = (TextView) view.findViewById(R.id.fragment_meeting_data_onedrive);
        dataButton.setOnClickListener(dataButtonListener);
    }

    /**
     * The chosen label text, not a number, is stored in mReminder. save converts it to minutes
     * through getReminderValue.
     */
    private void selectReminder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getFloActivity());
        builder.setTitle(R.string.select_reminder_title);
        final String[] types = {
                getString(R.string.five_minutes),
                getString(R.string.ten_minutes),
                getString(R.string.fifteen_minutes),
                getString(R.string.one_hour),
                getString(R.string.one_day),
                getString(R.string.no_reminder)
        };
        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compares by label text, so the no-reminder choice is detected whatever its
                // position in the list.
                if (types[which].equals(getString(R.string.no_reminder))) {
                    mReminder.setVisibility(View.GONE);
                    // save() reads this text whatever its visibility, so a reminder picked
                    // before "no reminder" was still saved.
                    mReminder.setText("");
                    // getReminderTitle(-1) falls to the default branch and returns the no-reminder
                    // label, which becomes the hint.
                    mReminderHint.setText(getReminderTitle(-1));
                    mReminderHint.setVisibility(View.VISIBLE);
                } else {
                    mReminder.setVisibility(View.VISIBLE);
                    mReminder.setText(types[which]);
                    mReminderHint.setText(R.string.reminder);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Stores only the label; save turns it into an RRULE through getRecurringValue.
     */
    private void selectRecurring() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getFloActivity());
        builder.setTitle(R.string.select_recurring);
        final String[] types = {
                getString(R.string.every_day),
                getString(R.string.every_week),
                getString(R.string.every_month),
                getString(R.string.every_year),
                getString(R.string.not_recurring)
        };
        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecurring.setText(types[which]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Maps minutes to a label for the five supported values. Any other number, including -1, gives
     * the no-reminder label.
     */
    private String getReminderTitle(int reminderRule) {
        switch (reminderRule) {
            case 5:
                return getString(R.string.five_minutes);

            case 10:
                return getString(R.string.ten_minutes);

            case 15:
                return getString(R.string.fifteen_minutes);

            case 60:
                return getString(R.string.one_hour);

            case 1440:
                return getString(R.string.one_day);

            default:
                return getString(R.string.no_reminder);
        }
    }

    /**
     * Inverse of getReminderTitle: the one-hour label gives 60 and the one-day label gives 1440
     * (24 × 60). Unknown text, including the no-reminder label, gives -1.
     */
    private int getReminderValue(String title) {
        if (title.equals(getString(R.string.five_minutes))) {
            return 5;
        } else if (title.equals(getString(R.string.ten_minutes))) {
            return 10;
        } else if (title.equals(getString(R.string.fifteen_minutes))) {
            return 15;
        } else if (title.equals(getString(R.string.one_hour))) {
            return 60;
        } else if (title.equals(getString(R.string.one_day))) {
            return 1440;
        } else {
            return -1;
        }
    }

    /**
     * Turns a recurrence label into an iCalendar RRULE string. The weekly choice repeats every
     * seven days, written as a daily rule with interval 7. The not-recurring label, or any unknown
     * text, gives an empty string.
     */
    private String getRecurringValue(String title) {
        if (title.equals(getString(R.string.every_day))) {
            return "FREQ=DAILY;INTERVAL=1";
        } else if (title.equals(getString(R.string.every_week))) {
            return "FREQ=DAILY;INTERVAL=7";
        } else if (title.equals(getString(R.string.every_month))) {
            return "FREQ=MONTHLY;INTERVAL=1";
        } else if (title.equals(getString(R.string.every_year))) {
            return "FREQ=YEARLY;INTERVAL=1";
        } else {
            return "";
        }
    }

    /**
     * Fills the form from the state parsed in onCreate. The calendar picker comes first. The start
     * and end then fall back to the activity's focus time plus length when no arguments set them.
     * The date and time labels follow, then any loaded title, note and attachment.
     */
    private void loadForm() {
        loadCalendarsIntoSpinner();

        if (mStart == null) {
            mStart = Calendar.getInstance();
            mStart.setTimeInMillis(getFloActivity().focusTimestamp);
            mEnd = Calendar.getInstance();
            mEnd.setTimeInMillis(getFloActivity().focusTimestamp + length);
        }

        // The labels are written once here; after that, only the picker listeners refresh them.
        mStartDate.setText(sdfDate.format(mStart.getTime()));
        mStartTime.setText(sdfTime.format(mStart.getTime()));
        mEndDate.setText(sdfDate.format(mEnd.getTime()));
        mEndTime.setText(sdfTime.format(mEnd.getTime()));

        if (loadedTitle != null) {
            mTitle.setText(loadedTitle);
        }
        if (loadedNote != null) {
            // The stored note is read as HTML and shown as styled text; save later writes mNote's
            // plain text back.
            mNote.setText(Html.fromHtml(loadedNote));
        }
        // The loaded attachment replaces any earlier list, so the form starts with exactly this
        // one asset, which save then copies to the task.
        if (loadedAssetFilename != null) {
            setAddedAssets(new ArrayList<AssetPath>());
            AssetPath assetPath = new AssetPath(loadedAssetFilename);
            getAddedAssets().add(assetPath);
            addAttachment(assetPath);
        }
    }

    private void showManualAddParticipant() {
        mAttendeeManualContainer.setVisibility(View.VISIBLE);
    }

    private void hideManualAddParticipant() {
        mAttendeeManualContainer.setVisibility(View.GONE);
    }

    /**
     * The Places client is built here so that it exists before onViewCreated passes it to the
     * autocomplete adapter and before onStart connects it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Initialize googleApiClient for GoogleApi
        googleApiClient = new GoogleApiClient.Builder(getFloActivity())
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Cleared first so a URI from an earlier capture is never reused. The camera is not
        // started when the file cannot be created.
        // The address goes through AssetFragment, where the camera's result reads it.
        setImgUri(null);
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Error occurred while creating the File

        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            setImgUri(Uri.fromFile(photoFile));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImgUri());
            // Launched through the activity, so the camera result is delivered to the activity's
            // onActivityResult under REQUEST_TAKE_PHOTO.
            getFloActivity().startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Lets the user pick any image MIME type through a system chooser; the result comes back under
     * REQUEST_PICK_PHOTO.
     */
    private void dispatchPickPictureIntent() {
        getFloActivity().startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*"), "Choose an image"), REQUEST_PICK_PHOTO);
    }

    /**
     * The name uses the pattern yyyyMMdd_HHmmss in the device time zone, and createTempFile adds a
     * unique suffix, so two shots in the same second still get separate files. The file is created
     * empty in the shared Pictures folder before the camera writes to it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * This switch handles two request codes; any other code is seen only by the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // Cleared whatever the result, so after a cancelled resolution the next onStart
                // tries to connect again.
                mResolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Make sure the app is not already connected or attempting to connect
                    if (!googleApiClient.isConnecting() &&
                            !googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
                break;

            case REQUEST_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactUri = data.getData();
                    // Loads the picked contact off the main thread. The progress bar shows from
                    // onPreExecute until onPostExecute.
                    ContactHelper.ContactUriLoaderTask loaderTask = new ContactHelper.ContactUriLoaderTask(getFloActivity()) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mAttendeesFindProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected void onPostExecute(Contact contact) {
                            super.onPostExecute(contact);
                            if (contact != null) {
                                // Chips are tagged with the email, so picking a contact that is
                                // already on the form shows an error instead of adding a second
                                // chip.
                                if (mAttendees.findViewWithTag(contact.getEmail()) == null) {
                                    // A contact with a photo URI gets a picture chip; otherwise
                                    // the chip shows initials built from the contact's name.
                                    if (StringUtils.isNotEmpty(contact.getPhoto())) {
                                        addPhotoAttendee(contact);
                                    } else {
                                        addAvatarAttendee(contact);
                                    }

                                    Attendee attendee = new Attendee(contact);
                                    mAttendeeList.add(attendee);
                                } else {
                                    Toast.makeText(getFloActivity(), R.string.error_pick_contact_again,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            // INVISIBLE rather than GONE keeps the layout from shifting. This also
                            // runs when the loader returns null.
                            mAttendeesFindProgress.setVisibility(View.INVISIBLE);
                        }
                    };
                    loaderTask.execute(contactUri);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    showManualAddParticipant();
                }
                break;
        }
    }

    private void scanFile(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getFloActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Flips the extra-options section and tells the parent dialog which label to show; true means
     * the section is now open.
     */
    private void toggleMoreOptions() {
        CoreDialog parent = (CoreDialog) getParentFragment();
        if (mMoreContainer.getVisibility() != View.VISIBLE) {
            mMoreContainer.setVisibility(View.VISIBLE);
            parent.toggleMoreLessText(true);
        } else {
            mMoreContainer.setVisibility(View.GONE);
            parent.toggleMoreLessText(false);
        }
    }

    public void updateToggleText() {
        CoreDialog parent = (CoreDialog) getParentFragment();
        if (mMoreContainer.getVisibility() != View.VISIBLE) {
            parent.toggleMoreLessText(false);
        } else {
            parent.toggleMoreLessText(true);
        }
    }

    private void scrollToBottom() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void cancel() {
    }

    @Override
    public void showMoreOrLess() {
        toggleMoreOptions();
    }

    /**
     * Validates title, calendar, start and end in that order. Each failure shows a toast and
     * returns before any task starts or the dialog closes. On success, the optional columns are
     * added only when they have content, the create task starts asynchronously, and the dialog is
     * dismissed without waiting for it.
     */
    @Override
    public void save() {
        ContentValues values = new ContentValues();

        // ALL_DAY is written in both cases, true or false.
        boolean newAllDay = mAllDay.isChecked();
        if (newAllDay) {
            values.put(CalendarContract.Events.ALL_DAY, true);
        } else {
            values.put(CalendarContract.Events.ALL_DAY, false);
        }

        String newTitle = mTitle.getText().toString();
        if (StringUtils.isEmpty(newTitle)) {
            Toast.makeText(getFloActivity(), R.string.title_required, Toast.LENGTH_SHORT)
                    .show();
            return;
        } else {
            values.put(CalendarContract.Events.TITLE, newTitle);
        }

        // The note was saved only for forms filled from an e-mail (loadedNote set), so one
        // typed into a new meeting was dropped.
        if (StringUtils.isNotEmpty(mNote.getText())) {
            String newDescription = mNote.getText().toString();
            values.put(CalendarContract.Events.DESCRIPTION, newDescription);
        }

        Long newCalendarId;
        Long[] calendarIds = FloUtils.Calendars.getSelectedCalendars(getFloActivity());
        // The picker value indexes the freshly read id list, so a value of 2 picks the third
        // selected calendar. Ids below 1 count as no calendar.
        newCalendarId = calendarIds[mCalendar.getValue()];
        if (newCalendarId < 1) {
            Toast.makeText(getFloActivity(), R.string.calendar_required, Toast.LENGTH_SHORT)
                    .show();
            return;
        } else {
            values.put(CalendarContract.Events.CALENDAR_ID, newCalendarId);
        }

        Long newStart = mStart.getTimeInMillis();
        // Only the exact epoch value 0 counts as missing. See bundleFactory(Long) for how a null
        // start ends up there.
        if (newStart == 0) {
            Toast.makeText(getFloActivity(), R.string.start_time_required, Toast.LENGTH_SHORT)
                    .show();
            return;
        } else {
            values.put(CalendarContract.Events.DTSTART, newStart);
        }

        Long newEnd = mEnd.getTimeInMillis();
        if (newEnd == 0) {
            Toast.makeText(getFloActivity(), R.string.end_time_required, Toast.LENGTH_SHORT)
                    .show();
            // Every other check stops the save; this one went on and saved anyway.
            return;
        }
        values.put(CalendarContract.Events.DTEND, newEnd);

        String newLocation = mLocation.getText().toString();
        // isNotBlank also drops whitespace-only input, unlike the isEmpty check used for the
        // title.
        if (StringUtils.isNotBlank(newLocation)) {
            values.put(CalendarContract.Events.EVENT_LOCATION, newLocation);
        }

        // The label becomes minutes, so the one-hour label gives 60. Empty text, as after choosing
        // no reminder, adds no MINUTES column.
        if (mReminder.getText() != null && mReminder.getText().toString().length() > 0) {
            values.put(CalendarContract.Reminders.MINUTES, getReminderValue(mReminder.getText().toString()));
        }

        // Non-empty text is mapped through getRecurringValue. The not-recurring label maps to an
        // empty RRULE string, which is still put.
        if (mRecurring.getText() != null && mRecurring.getText().toString().length() > 0) {
            values.put(CalendarContract.Events.RRULE, getRecurringValue(mRecurring.getText().toString()));
        }

        // The provider wants a zone id ("Europe/Stockholm"), not the display name it was given.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        // The attendee list is passed only when it has entries. Otherwise the task gets null.
        // The task gets its own copy of the attachments, so a file still being fetched is not added to the list it reads.
        if (mAttendeeList.size() > 0) {
            // onPostExecute only calls super, so this fragment does nothing with the URI of the
            // inserted event.
            MeetingHelper.CreateMeetingTask meetingTask = new MeetingHelper.CreateMeetingTask(
                    getFloActivity(), mAttendeeList, null, new ArrayList<>(getAddedAssets())) {
                @Override
                protected void onPostExecute(Uri insertedMeeting) {
                    super.onPostExecute(insertedMeeting);
                }
            };
            meetingTask.execute(values);
        } else {
            MeetingHelper.CreateMeetingTask meetingTask = new MeetingHelper.CreateMeetingTask(
                    getFloActivity(), null, null, new ArrayList<>(getAddedAssets())) {
                @Override
                protected void onPostExecute(Uri insertedMeeting) {
                    super.onPostExecute(insertedMeeting);
                }
            };
            meetingTask.execute(values);
        }
        // The dialog closes here, once saved, not on every Save (see CoreDialogSaveListener).
        ((CoreDialog) getParentFragment()).dismiss();
    }

    /**
     * Removes the first list entry with this email and the chip tagged with it; if nothing
     * matches, neither changes. Once the list is empty, the hint shows again.
     */
    private void removeAttendee(String email) {
        int removeIndex = -1;
        for (int i = 0; i < mAttendeeList.size(); i++) {
            // getEmail is called on each entry in turn, so an attendee with a null email here
            // throws NullPointerException.
            if (mAttendeeList.get(i).getEmail().equals(email)) {
                removeIndex = i;
                break;
            }
        }

        if (removeIndex != -1) {
            mAttendeeList.remove(removeIndex);
            View v = mAttendees.findViewWithTag(email);
            mAttendees.removeView(v);
        }


        if (mAttendeeList.size() == 0) {
            mAttendeesHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a chip tagged with the contact's email, which the duplicate check and removeAttendee
     * rely on. Tapping the photo, the text or the remove icon removes the attendee. Picasso loads
     * the photo asynchronously, sized to 24 dp, centre-cropped and cut to a circle.
     */
    private void addPhotoAttendee(final Contact contact) {
        View attendeeView = LayoutInflater.from(getFloActivity()).inflate(R.layout.meeting_attendee_dialog, null);
        attendeeView.setTag(contact.getEmail());
        ImageView attendeeImage = (ImageView) attendeeView.findViewById(R.id.attendee_img);
        attendeeImage.setOnClickListener(new View.OnClickListener() {
            // Each listener captures the email when the chip is built, so removal always uses the
            // address the chip was created for.
            String tag = contact.getEmail();

            @Override
            public void onClick(View v) {
                removeAttendee(tag);
            }
        });
        TextView attendeeAvatar = (TextView) attendeeView.findViewById(R.id.attendee_txt);
        attendeeAvatar.setOnClickListener(new View.OnClickListener() {
            String tag = contact.getEmail();

            @Override
            public void onClick(View v) {
                removeAttendee(tag);
            }
        });
        ImageView remove = (ImageView) attendeeView.findViewById(R.id.attendee_remove);
        remove.setOnClickListener(new View.OnClickListener() {
            String tag = contact.getEmail();

            @Override
            public void onClick(View v) {
                removeAttendee(tag);
            }
        });

        Uri photoUri = Uri.parse(contact.getPhoto());
        int imgSize = FloUtils.dpToPx(getFloActivity(), 24);
        Picasso.with(getFloActivity())
                .load(photoUri)
                .resize(imgSize, imgSize)
                .centerCrop()
                .transform(new CircleTransform())
                .into(attendeeImage);
        // The photo is shown and the initials text is hidden.
        attendeeImage.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.GONE);
        mAttendees.addView(attendeeView);
        // After addView the child count is at least one, so this hides the hint.
        if (mAttendees.getChildCount() > 0) {
            mAttendeesHint.setVisibility(View.GONE);
        } else {
            mAttendeesHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the same chip as addPhotoAttendee, but shows the default participant icon and the
     * initials text together. Only the icon and the text get removal listeners.
     */
    private void addAvatarAttendee(final Contact contact) {
        View attendeeView = LayoutInflater.from(getFloActivity()).inflate(R.layout.meeting_attendee_dialog, null);
        attendeeView.setTag(contact.getEmail());
        ImageView attendeeImage = (ImageView) attendeeView.findViewById(R.id.attendee_img);
        attendeeImage.setOnClickListener(new View.OnClickListener() {
            String tag = contact.getEmail();

            @Override
            public void onClick(View v) {
                removeAttendee(tag);
            }
        });
        TextView attendeeAvatar = (TextView) attendeeView.findViewById(R.id.attendee_txt);
        attendeeAvatar.setOnClickListener(new View.OnClickListener() {
            String tag = contact.getEmail();

            @Override
            public void onClick(View v) {
                removeAttendee(tag);
            }
        });

        attendeeImage.setImageResource(R.drawable.ic_participant);
        // Initials come from the first letters of the first two words, as in "Alpha Beta" giving
        // "AB". A single word gives its first two letters (all of a shorter one), as in "Alpha"
        // giving "AL".
        StringBuilder avatar = new StringBuilder();
        // An empty or blank name splits into a single empty word, so the chip shows no initials.
        String[] parts = contact.getName().trim().split("\\s+");
        if (parts.length == 1) {
            avatar.append(parts[0], 0, Math.min(2, parts[0].length()));
        } else if (parts.length > 1) {
            avatar.append(parts[0].charAt(0)).append(parts[1].charAt(0));
        }
        attendeeAvatar.setText(avatar.toString().trim().toUpperCase());

        attendeeImage.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        mAttendees.addView(attendeeView);
        if (mAttendees.getChildCount() > 0) {
            mAttendeesHint.setVisibility(View.GONE);
        } else {
            mAttendeesHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-letter name from the address: its first character, then the letter after the
     * first dot in the local part, or else the first character again. A local part alpha.beta
     * gives "ab", and a plain alpha gives "aa". addAvatarAttendee then turns that name into the
     * uppercase initials AB or AA.
     */
    private void loadParticipantFromEmailOnly(String email) {
        StringBuilder avatar = new StringBuilder();

        avatar.append(email.charAt(0));

        String subStr = email.substring(0, email.indexOf("@"));
        // The dot must not end the local part and must be followed by a letter, so alpha.2x falls
        // back to repeating the first character.
        if (subStr.contains(".") && !subStr.endsWith(".") && Character.isAlphabetic(subStr.charAt(subStr.indexOf(".") + 1))) {
            avatar.append(subStr.charAt(subStr.indexOf(".") + 1));
        } else {
            avatar.append(subStr.charAt(0));
        }

        Contact contact = new Contact();
        contact.setName(avatar.toString());
        contact.setEmail(email);
        contact.setPhones(new String[] { email });

        mAttendeeList.add(new Attendee(contact));
        addAvatarAttendee(contact);
    }

    /**
     * Only verified users may add attendees. The picker is first limited to contacts with an email
     * address; if no app handles that, an unfiltered contacts picker is launched. Either way, the
     * result returns under REQUEST_PICK_CONTACT.
     */
    private View.OnClickListener addAttendeeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getFloActivity().isVerified()) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                pickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                if (pickIntent.resolveActivity(getFloActivity().getPackageManager()) != null) {
                    getFloActivity().startActivityForResult(pickIntent, REQUEST_PICK_CONTACT);
                } else {
                    Intent pickIntent2 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    getFloActivity().startActivityForResult(pickIntent2, REQUEST_PICK_CONTACT);
                }
            } else {
                Toast.makeText(getFloActivity(), R.string.need_to_verify, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Each branch opens a picker preloaded with the current start or end. The time pickers use the
     * 24-hour clock to match the HH:mm labels.
     */
    private View.OnClickListener dateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_meeting_timeicon:
                case R.id.fragment_meeting_startdate:
                    mTempCalendar = (Calendar) mStart.clone();

                    new DatePickerDialog(getFloActivity(), startDateSetListener, mStart.get(Calendar.YEAR),
                            mStart.get(Calendar.MONTH), mStart.get(Calendar.DAY_OF_MONTH)).show();
                    break;

                case R.id.fragment_meeting_starttime:
                    mTempCalendar = (Calendar) mStart.clone();

                    new TimePickerDialog(getFloActivity(), startTimeSetListener, mStart.get(Calendar.HOUR_OF_DAY),
                            mStart.get(Calendar.MINUTE), true).show();
                    break;

                case R.id.fragment_meeting_enddate:
                    mTempCalendar = (Calendar) mEnd.clone();

                    new DatePickerDialog(getFloActivity(), endDateSetListener, mEnd.get(Calendar.YEAR),
                            mEnd.get(Calendar.MONTH), mEnd.get(Calendar.DAY_OF_MONTH)).show();
                    break;

                case R.id.fragment_meeting_endtime:
                    mTempCalendar = (Calendar) mEnd.clone();

                    new TimePickerDialog(getFloActivity(), endTimeSetListener, mEnd.get(Calendar.HOUR_OF_DAY),
                            mEnd.get(Calendar.MINUTE), true).show();
                    break;
            }
        }
    };

    /**
     * Changes only the day and keeps the start's time of day, then moves the end to start plus
     * length, so a date change never alters the duration.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            mStart.set(year, monthOfYear, dayOfMonth);

            mStartDate.setText(sdfDate.format(mStart.getTime()));

            // Sync end time to start day to maintain length
            mEnd.setTimeInMillis(mStart.getTimeInMillis() + length);
            mEndDate.setText(sdfDate.format(mEnd.getTime()));
            mEndTime.setText(sdfTime.format(mEnd.getTime()));
        }
    };

    /**
     * Sets the end's day, keeping its time of day, and refreshes both end labels.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            mEnd.set(year, monthOfYear, dayOfMonth);

            mEndDate.setText(sdfDate.format(mEnd.getTime()));
            mEndTime.setText(sdfTime.format(mEnd.getTime()));

            // An end before the start pulls the start back by the unchanged length; otherwise the
            // new gap becomes length. With a start of 10:00 and a length of 1 h, an end of 12:30
            // sets length to 2.5 h, while an end of 09:00 moves the start to 08:00.
            if (mEnd.getTimeInMillis() < mStart.getTimeInMillis()) {
                // End time is before start time, sync
                mStart.setTimeInMillis(mEnd.getTimeInMillis() - length);
                mStartDate.setText(sdfDate.format(mStart.getTime()));
                mStartTime.setText(sdfTime.format(mStart.getTime()));
            } else {
                length = mEnd.getTimeInMillis() - mStart.getTimeInMillis();
            }
        }
    };

    /**
     * Changes the start's hour and minute and keeps its day. With a length of 2.5 h, a start of
     * 14:00 pushes the end to 16:30; a late enough start moves the end onto the next day.
     */
    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            mStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mStart.set(Calendar.MINUTE, minute);

            mStartTime.setText(sdfTime.format(mStart.getTime()));

            // Sync end time to start day to maintain length
            mEnd.setTimeInMillis(mStart.getTimeInMillis() + length);
            mEndDate.setText(sdfDate.format(mEnd.getTime()));
            mEndTime.setText(sdfTime.format(mEnd.getTime()));
        }
    };

    /**
     * Works like endDateSetListener, but for the time of day: it sets the end's hour and minute,
     * then either pulls the start back or recomputes length.
     */
    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            mEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mEnd.set(Calendar.MINUTE, minute);

            mEndTime.setText(sdfTime.format(mEnd.getTime()));

            if (mEnd.getTimeInMillis() < mStart.getTimeInMillis()) {
                // End time is before start time, sync
                mStart.setTimeInMillis(mEnd.getTimeInMillis() - length);
                mStartDate.setText(sdfDate.format(mStart.getTime()));
                mStartTime.setText(sdfTime.format(mStart.getTime()));
            } else {
                length = mEnd.getTimeInMillis() - mStart.getTimeInMillis();
            }
        }
    };
    /**
     * Dispatches the five attachment sources by view id: camera, photo library, Dropbox, Google
     * Drive and OneDrive.
     */
    private View.OnClickListener dataButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_meeting_data_camera:
                    dispatchTakePictureIntent();
                    break;
                case R.id.fragment_meeting_data_photos:
                    dispatchPickPictureIntent();
                    break;
                case R.id.fragment_meeting_data_dropbox:
                    DropBoxHelper.showDropBox(getFloActivity());
                    break;
                case R.id.fragment_meeting_data_gdrive:
                    showGDrive();
                    break;
                case R.id.fragment_meeting_data_onedrive:
                    OneDriveHelper.showOneDrive(getFloActivity());
                    break;
            }
        }
    };
    private View.OnClickListener participantsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            getFloActivity().startActivityForResult(pickContactIntent, REQUEST_PICK_CONTACT);
        }
    };
    /**
     * Both callbacks do nothing.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {

        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };
    /**
     * Starts at most one resolution at a time. A failure with a resolution sets the flag and opens
     * the resolution screen, whose result clears the flag in onActivityResult. A failure without
     * one also sets the flag, so onStart stops connecting.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (!mResolvingError) {
                if (connectionResult.hasResolution()) {
                    try {
                        mResolvingError = true;
                        connectionResult.startResolutionForResult(getFloActivity(), REQUEST_RESOLVE_ERROR);
                    } catch (IntentSender.SendIntentException e) {
                        // There was an error with the resolution intent. Try again.
                        googleApiClient.connect();
                    }
                } else {
                    mResolvingError = true;
                }
            }
        }
    };

    /**
     * Takes the chosen suggestion's place id and requests its details asynchronously; the answer
     * goes to mUpdatePlaceDetailsCallback.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * Releases the buffer on both the failure path and the success path, as Places data buffers
     * require.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            places.release();
        }
    };
}
