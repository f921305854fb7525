package se.elvavia.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import se.elvavia.android.CircleTransform;
import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.helpers.ContactHelper;
import se.elvavia.android.helpers.DropBoxHelper;
import se.elvavia.android.helpers.FirebaseHelper;
import se.elvavia.android.helpers.OneDriveHelper;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.interfaces.CreateFloObjectButtonListener;
import se.elvavia.android.models.Contact;
import se.elvavia.android.models.Todo;

public class TodoFragment extends AssetFragment implements CreateFloObjectButtonListener {
    private static final String TAG = TodoFragment.class.getSimpleName();

    private static final String ARG_DUETIME = "arg_duetime";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_NOTE = "arg_note";
    private static final String ARG_ASSET_FILENAME = "arg_asset_filename";

    private SwitchCompat dueToggle;
    private TextView mDueDate;
    private TextView mDueTime;
    private TextView mReminder;
    private TextView mReminderHint;
    private LinearLayout mAssigned;
    private ProgressBar mAssignedFindProgress;
    private EditText mAssignedManual;
    private View mAssignedManualContainer;
    private TextView mAssignedHint;
    private View mMoreContainer;
    private ScrollView scrollView;
    private CheckBox mFavorite;

    private EditText mTitle;
    private EditText mNote;

    private Calendar mDue;
    /**
     * Both formats are fixed to the UK locale, so labels do not follow the device language. The
     * date shows an abbreviated weekday, the day number and an abbreviated month, and the time
     * uses a 24-hour clock, for example 09:05.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("EEE d MMM", Locale.UK);
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.UK);
    /**
     * Holds the single assignee as avatar, email, name and phone entries, or null when nobody is
     * assigned. save() reads its "email" entry, so any non-null map must contain that key.
     */
    private Map<String, Object> assignedToParticipant = null;

    /**
     * Identifies the contact-picker result in onActivityResult. The value only has to differ from
     * the photo request codes that this class also passes to startActivityForResult.
     */
    private final static int REQUEST_PICK_CONTACT = 1712;

    private Calendar mTempCalendar;
    private String loadedTitle = null;
    private String loadedNote = null;
    String loadedAssetFilename = null;
    /**
     * Due time from the arguments, kept apart from mDue so toggleDue can reset to it each time the
     * switch is turned back on.
     */
    private Long loadedTimestamp;


    /**
     * The primitive long is boxed before the call and cannot be null, so the due-time argument is
     * always written.
     */
    public static TodoFragment newInstance(long timestamp) {
        TodoFragment fragment = new TodoFragment();
        fragment.setArguments(bundleFactory(timestamp));
        return fragment;
    }

    public static Bundle bundleFactory(Long duetime) {
        Bundle args = new Bundle();
        if (duetime != null) args.putLong(ARG_DUETIME, duetime);
        return args;
    }

    /**
     * Each argument that is null is left out of the bundle, and onCreate then leaves the matching
     * field unset. The asset filename is stored as a Serializable, and onCreate reads it back with
     * getString, which works because the stored value is a String.
     */
    public  static Bundle bundleFactory(Long duetime, String title, String note, String assetFilename) {
        Bundle args = new Bundle();
        if (duetime != null) args.putLong(ARG_DUETIME, duetime);
        if (title != null) args.putString(ARG_TITLE, title);
        if (note != null) args.putString(ARG_NOTE, note);
        if (assetFilename != null) args.putSerializable(ARG_ASSET_FILENAME, assetFilename);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only reads the arguments into fields. The views do not exist yet, so loadForm() copies
        // these values into them later, in onViewCreated.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_DUETIME)) {
                loadedTimestamp = getArguments().getLong(ARG_DUETIME);
                // mDue is the working due time that the pickers and save() use. It starts at the
                // passed timestamp, read in the device's default locale.
                mDue = Calendar.getInstance(Locale.getDefault());
                mDue.setTimeInMillis(loadedTimestamp);
            }
            if (getArguments().containsKey(ARG_TITLE)) {
                loadedTitle = getArguments().getString(ARG_TITLE);
            }
            if (getArguments().containsKey(ARG_NOTE)) {
                loadedNote = getArguments().getString(ARG_NOTE);
            }
            if (getArguments().containsKey(ARG_ASSET_FILENAME)) {
                loadedAssetFilename = getArguments().getString(ARG_ASSET_FILENAME);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The value fetched here is not read again in this method.
        Todo floObject = getFloObject(Todo.class);

        scrollView = (ScrollView) view.findViewById(R.id.fragment_todo_scrollview);

        mTitle = (EditText) view.findViewById(R.id.fragment_todo_title);
        // SRC_ATOP tints the title field's background drawable with the accent colour.
        mTitle.getBackground().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);

        mFavorite = (CheckBox) view.findViewById(R.id.fragment_todo_favorite);

        View reminderClickArea =  view.findViewById(R.id.fragment_todo_reminder_clickarea);
        reminderClickArea.setOnClickListener(reminderClickListener);
        mReminder = (TextView) view.findViewById(R.id.fragment_todo_reminder_text);
        mReminderHint = (TextView) view.findViewById(R.id.fragment_todo_reminder_hint);
        ImageView reminderIcon = (ImageView) view.findViewById(R.id.fragment_todo_remindericon);
        reminderIcon.setOnClickListener(reminderClickListener);

        mMoreContainer = view.findViewById(R.id.fragment_todo_more_container);

        mNote = (EditText) view.findViewById(R.id.fragment_todo_note);

        mAssigned = (LinearLayout) view.findViewById(R.id.fragment_todo_assigned);
        mAssigned.setOnClickListener(assignToListener);
        mAssignedFindProgress = (ProgressBar) view.findViewById(R.id.fragment_todo_assigned_progress);
        mAssignedHint = (TextView) view.findViewById(R.id.fragment_todo_assigned_hint);
        ImageView assignedIcon = (ImageView) view.findViewById(R.id.fragment_todo_assignedicon);
        assignedIcon.setOnClickListener(assignToListener);
        mAssignedManualContainer = view.findViewById(R.id.fragment_todo_assigned_manual_container);
        mAssignedManual = (EditText) view.findViewById(R.id.fragment_todo_assigned_manual);
        Button manualAdd = (Button) view.findViewById(R.id.fragment_todo_assigned_manual_add);
        // An empty field only closes the manual-entry row. A well-formed address becomes the
        // assignee and clears the row. Anything else shows a format error and keeps the row open
        // so the text can be corrected.
        manualAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mAssignedManual.getText().toString();
                if (StringUtils.isEmpty(email)) {
                    hideManualAssign();
                } else if (StringUtils.isNotEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    loadAssignedFromEmailOnly(email);
                    mAssignedManual.setText("");
                    hideManualAssign();
                } else {
                    Toast.makeText(getFloActivity(), R.string.bad_email_format, Toast.LENGTH_SHORT).show();
                }
            }
        });


        mDueDate = (TextView) view.findViewById(R.id.fragment_todo_duedate);
        mDueDate.setOnClickListener(dateTimeClickListener);
        mDueTime = (TextView) view.findViewById(R.id.fragment_todo_duetime);
        mDueTime.setOnClickListener(dateTimeClickListener);
        // The hint shows the current time, so an empty time field still shows a sample in the same
        // format.
        mDueTime.setHint(sdfTime.format(new Date()));

        // The listener is attached before loadForm() runs. When loadForm checks the switch, it can
        // therefore trigger toggleDue(true), which rebuilds mDue from loadedTimestamp.
        dueToggle = (SwitchCompat) view.findViewById(R.id.fragment_todo_duetoggle);
        dueToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleDue(isChecked);
            }
        });

        // Wires each attachment button to dataClickListener.
        setupDataButtons(view);

        loadForm();

        // Must run after the views are bound, because it reads mMoreContainer's visibility to set
        // the parent dialog's more/less label.
        updateToggleText();

        // The listener fires on any focus change, including losing focus. Posting the keyboard
        // request to the view's queue defers it until the pending layout work has run.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getFloActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Taking focus here triggers the listener above, so the keyboard opens as the form
        // appears.
        mTitle.requestFocus();
    }

    /**
     * Only the contact-pick request is handled here. Photo results and other request codes are
     * left to the superclass call above.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    // Load the picked contact in the background
                    final Uri contactUri = data.getData();
                    // The progress bar is shown when the lookup starts and hidden in the
                    // post-execute hook, whatever the outcome.
                    ContactHelper.ContactUriLoaderTask contactTask = new ContactHelper.ContactUriLoaderTask(getFloActivity()) {
                        @Override
                        protected  void onPreExecute() {
                            super.onPreExecute();
                            mAssignedFindProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected void onPostExecute(Contact contact) {
                            super.onPostExecute(contact);
                            // A null contact means nothing could be loaded, and the user is
                            // offered manual email entry instead.
                            if (contact != null) {
                                mAssigned.removeAllViews();
                                assignedToParticipant = null;
                                // Any earlier assignee is removed first, so at most one is shown.
                                // If a view tagged with the contact's email is found under the
                                // progress bar, no assignee is set and the user is asked to pick
                                // again.
                                if (mAssignedFindProgress.findViewWithTag(contact.getEmail()) == null) {
                                    if (StringUtils.isNotEmpty(contact.getPhoto())) {
                                        addPhotoAttendee(contact);
                                    } else {
                                        addAvatarAttendee(contact);
                                    }
                                    // Built only after the view is added. The avatar is stored
                                    // upper-cased, and the phone entry is the first number, or
                                    // empty when the contact has no phone array.
                                    assignedToParticipant = new HashMap<>();
                                    assignedToParticipant.put("avatar", contact.getAvatar().toUpperCase());
                                    assignedToParticipant.put("email", contact.getEmail());
                                    assignedToParticipant.put("name", contact.getName());
                                    assignedToParticipant.put("phone", contact.getPhones() != null ? contact.getPhones()[0] : "");
                                } else {
                                    Toast.makeText(getFloActivity(), R.string.error_pick_contact_again, Toast.LENGTH_SHORT).show();
                                }
                                // The hint is visible exactly when no assignee view remains.
                                if (mAssigned.getChildCount() > 0) {
                                    mAssignedHint.setVisibility(View.GONE);
                                } else {
                                    mAssignedHint.setVisibility(View.VISIBLE);
                                }
                            } else {
                                showManualAssign();
                            }
                            mAssignedFindProgress.setVisibility(View.INVISIBLE);
                        }
                    };
                    contactTask.execute(contactUri);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled picker also opens the manual email row, so an assignee can still
                    // be typed.
                    showManualAssign();
                }
                break;
        }
    }

    /**
     * Assigning requires a verified account, and an unverified user only sees a toast. The picker
     * first asks for email entries. If no installed app handles that type, it asks for any
     * contact, and the result arrives in onActivityResult either way.
     */
    private final View.OnClickListener assignToListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getFloActivity().isVerified()) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                pickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);

                if (pickIntent.resolveActivity(getFloActivity().getPackageManager()) != null) {
                    getFloActivity().startActivityForResult(pickIntent, REQUEST_PICK_CONTACT);
                } else {
                    // No app picks e-mail entries, so fall back to picking any contact
                    pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    getFloActivity().startActivityForResult(pickIntent, REQUEST_PICK_CONTACT);
                }
            } else {
                Toast.makeText(getFloActivity(), R.string.need_to_verify, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Turning the switch on always starts from a fresh calendar, so earlier picker edits are
     * dropped. Turning it off sets mDue to null, which makes save() omit the due time.
     */
    private void toggleDue(boolean showDue) {
        if (showDue) {
            // The loaded timestamp takes precedence, and otherwise the activity's focus timestamp
            // is used.
            mDue = Calendar.getInstance();
            // Reset date
            if (loadedTimestamp != null)
                mDue.setTimeInMillis(loadedTimestamp);
            else
                mDue.setTimeInMillis(getFloActivity().focusTimestamp);
            mDueDate.setVisibility(View.VISIBLE);
            mDueTime.setVisibility(View.VISIBLE);
            mDueDate.setText(sdfDate.format(mDue.getTime()));
            mDueTime.setText(sdfTime.format(mDue.getTime()));

        } else {
            mDue = null;
            // The date field stays visible but empty, so it can still be tapped to pick a date.
            // The time field is hidden but keeps its layout space.
            mDueDate.setVisibility(View.VISIBLE);
            mDueTime.setVisibility(View.INVISIBLE);
            mDueDate.setText("");
        }
    }

    /**
     * Assigns someone known only by an email, which the caller has already matched against the
     * email pattern, so an "@" is present. The email is used for the name and phone entries as
     * well.
     */
    private void loadAssignedFromEmailOnly(String email) {
        StringBuilder avatar = new StringBuilder();
        // The avatar's first character is always the email's first character.
        avatar.append(email.charAt(0));
        String subStr = email.substring(0, email.indexOf("@"));
        // The second character is the letter after the first dot in the part before "@", when such
        // a letter exists. Otherwise the first character is repeated. For example, a local part
        // "ab.cd" gives "ac", and "abc" gives "aa". The result is not upper-cased here.
        if (subStr.contains(".") && !subStr.endsWith(".") && Character.isAlphabetic((subStr.charAt(subStr.indexOf(".") + 1)))) {
            avatar.append(subStr.charAt(subStr.indexOf(".") + 1));
        } else {
            avatar.append(subStr.charAt(0));
        }

        assignedToParticipant = new HashMap<>();
        assignedToParticipant.put("avatar", avatar.toString());
        assignedToParticipant.put("email", email);
        assignedToParticipant.put("name", email);
        assignedToParticipant.put("phone", email);

        // This Contact exists only to draw the view. addAvatarAttendee builds its own initials
        // from the name, so the visible label can differ from the avatar value stored in the map
        // above.
        Contact contact = new Contact();
        contact.setEmail(email);
        contact.setName(email);
        contact.setPhones( new String[] {email});
        addAvatarAttendee(contact);
    }

    private void setupDataButtons(View view) {
        PackageManager pm = getFloActivity().getPackageManager();

        TextView dataButton = (TextView) view.findViewById(R.id.fragment_todo_data_camera);
        // Devices without a camera get no camera button at all rather than a button that fails.
        // The other four buttons are always wired up.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            dataButton.setOnClickListener(dataClickListener);
        } else {
            dataButton.setVisibility(View.GONE);
        }
        dataButton = (TextView) view.findViewById(R.id.fragment_todo_data_photos);
        dataButton.setOnClickListener(dataClickListener);

        dataButton = (TextView) view.findViewById(R.id.fragment_todo_data_dropbox);
        dataButton.setOnClickListener(dataClickListener);

        dataButton = (TextView) view.findViewById(R.id.fragment_todo_data_gdrive);
        dataButton.setOnClickListener(dataClickListener);

        dataButton = (TextView) view.findViewById(R.id.fragment_todo_data_onedrive);
        dataButton.setOnClickListener(dataClickListener);
    }

    /**
     * Dispatches on the button id. The two local image actions go through this class's intents,
     * and the cloud sources open through their helpers or showGDrive().
     */
    private final View.OnClickListener dataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_todo_data_camera:
                    dispatchTakePictureIntent();
                    break;
                case R.id.fragment_todo_data_photos:
                    dispatchPickPictureIntent();
                    break;
                case R.id.fragment_todo_data_dropbox:
                    DropBoxHelper.showDropBox(getFloActivity());
                    break;
                case R.id.fragment_todo_data_gdrive:
                    showGDrive();
                    break;
                case R.id.fragment_todo_data_onedrive:
                    OneDriveHelper.showOneDrive(getFloActivity());
                    break;
            }
        }
    };

    /**
     * Fills the views from the values read in onCreate and must run after they are bound.
     */
    private void loadForm() {
        if (mDue != null) {
            mDueDate.setText(sdfDate.format(mDue.getTime()));
            mDueTime.setText(sdfTime.format(mDue.getTime()));
            // Checking the switch can run toggleDue(true) through its listener, which resets mDue
            // from loadedTimestamp. With values from the arguments this yields the same time.
            dueToggle.setChecked(true);
        }
        if (loadedTitle != null) {
            mTitle.setText(loadedTitle);
        }
        if (loadedNote != null) {
            // The stored note is read as HTML. save() writes back plain text from the field.
            mNote.setText(Html.fromHtml(loadedNote));
        }
        // A passed asset filename replaces the attachment list with a new list holding just that
        // one asset, and then draws it.
        if (loadedAssetFilename != null) {
            setAddedAssets(new ArrayList<AssetPath>());
            AssetPath assetPath = new AssetPath(loadedAssetFilename);
            getAddedAssets().add(assetPath);
            addAttachment(assetPath);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Tapping either field while mDue is null starts it at the current time, and save() then
     * stores that due time. The pickers open with mDue's current values, and Calendar and
     * DatePicker both count months from zero, so no month offset is needed.
     */
    private View.OnClickListener dateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_todo_duedate:
                    if (mDue == null) mDue = Calendar.getInstance();
                    // Takes a copy of mDue before the dialog opens. The set listeners below write
                    // to mDue itself.
                    mTempCalendar = (Calendar) mDue.clone();
                    new DatePickerDialog(getFloActivity(),
                            dueDateSetListener,
                            mDue.get(Calendar.YEAR),
                            mDue.get(Calendar.MONTH),
                            mDue.get(Calendar.DAY_OF_MONTH))
                            .show();
                    break;
                case R.id.fragment_todo_duetime:
                    if (mDue == null) mDue = Calendar.getInstance();
                    mTempCalendar= (Calendar) mDue.clone();
                    // The final true opens the time picker in 24-hour mode, matching the time
                    // format.
                    new TimePickerDialog(getFloActivity(), dueTimeSetListener, mDue.get(Calendar.HOUR_OF_DAY),
                            mDue.get(Calendar.MINUTE), true)
                            .show();
                    break;
            }
        }
    };

    private DatePickerDialog.OnDateSetListener dueDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day change, so the hour and minute already in mDue are kept.
            mDue.set(year, monthOfYear, dayOfMonth);
            mDueDate.setText(sdfDate.format(mDue.getTime()));
        }
    };

    private TimePickerDialog.OnTimeSetListener dueTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Seconds and milliseconds are not reset, so they keep whatever mDue already held.
            mDue.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mDue.set(Calendar.MINUTE, minute);
            mDueTime.setText(sdfTime.format(mDue.getTime()));
        }
    };

    private void showManualAssign() {
        mAssignedManualContainer.setVisibility(View.VISIBLE);
    }

    private void hideManualAssign() {
        mAssignedManualContainer.setVisibility(View.GONE);
    }

    /**
     * Posting the scroll defers it until after the pending layout pass, so the scroll reaches the
     * real bottom of newly added content.
     */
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
     * Flips the extra options between VISIBLE and GONE and tells the parent dialog which label to
     * show. updateToggleText below only syncs the label to the current state.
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

    @Override
    public void save() {
        final Todo todo = new Todo();
        // Created and updated share one timestamp because this is a new item.
        long created = System.currentTimeMillis();
        todo.setCreated(created);
        todo.setUpdated(created);
        todo.setExpired(null);
        String newTitle = mTitle.getText().toString();
        if (StringUtils.isEmpty(newTitle)) {
            Toast.makeText(getFloActivity(), R.string.title_required, Toast.LENGTH_SHORT).show();
            return;
        } else {
            todo.setTitle(newTitle);
        }
        String newNote = mNote.getText().toString();
        // An empty note is left unset rather than saved as an empty string.
        if (!StringUtils.isEmpty(newNote)) {
            todo.setNote(newNote);
        }
        if (mDue != null) {
            long newDue = mDue.getTimeInMillis();
            todo.setDue(newDue);
        }
        // The reminder is recovered from the label text. A label that matches none of the five
        // options, including the initial one, saves REMINDER_NOT_SET.
        int newReminder = getReminderValue(mReminder.getText().toString());
        todo.setReminder(newReminder);
        // The assignee is stored twice, as the email string and as the whole participant map.
        if (assignedToParticipant != null) {
            todo.setAssignedto(assignedToParticipant.get("email").toString());
            todo.setAssignedto_participant(assignedToParticipant);
        }

        String uid = getUserId();
        todo.setOwner(uid);

        Map<String, Object> participant = FloUtils.Firebase.getOwnerParticipant(getFloActivity().getApplicationContext());
        todo.setOwner_participant(participant);

        boolean newFavorite = mFavorite.isChecked();

        // The task gets its own copy of the attachments, so a file still being fetched is not added to the list it reads.
        FirebaseHelper.TodoHelper.CreateTodoTask createTask = new FirebaseHelper.TodoHelper.CreateTodoTask(getFloActivity(), new ArrayList<>(getAddedAssets()), newFavorite) {
            @Override
            protected void onPostExecute(Todo todo) {
                super.onPostExecute(todo);
                FloAnalytics.Todos.created(getFloActivity().getMixpanel(), todo);
            }
        };
        // The task runs in the background. The dismiss below follows at once and does not wait for
        // it, and only the post-execute hook above reports the creation to analytics.
        createTask.execute(todo);
        // The dialog closes here, once saved, not on every Save (see CoreDialogSaveListener).
        ((CoreDialog) getParentFragment()).dismiss();
    }

    private File createImageFile() throws IOException {
        // The pattern has no locale argument, so digits follow the device's default locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own generated characters between the prefix and ".jpg", so two
        // photos taken in the same second still get different files.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Nothing starts if the file cannot be created, because the exception is only printed.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Clearing the URI first means a failed file creation leaves no stale URI from an earlier
        // photo.
        setImgUri(null);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (photoFile != null) {
            setImgUri(Uri.fromFile(photoFile));
            // EXTRA_OUTPUT asks the camera app to write the full image into this file, not to
            // return a thumbnail.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImgUri());
            getFloActivity().startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    private void dispatchPickPictureIntent() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Start the Intent
        getFloActivity().startActivityForResult(Intent.createChooser(galleryIntent, "Choose an image"), REQUEST_PICK_PHOTO);
    }


    /**
     * This turns the visible reminder label back into minutes, so it must stay in step with
     * getReminderTitle() and the list in reminderClickListener. Any other text, including the
     * no-reminder label, gives REMINDER_NOT_SET.
     */
    private int getReminderValue(String remindertitle) {
        // Labels are fetched with getString on every call, so the comparison uses the current
        // locale's text. The chain goes from the shortest reminder to the longest.
        return remindertitle.equals(getString(R.string.five_minutes))
                ? Todo.REMINDER_5_MIN
                : remindertitle.equals(getString(R.string.ten_minutes))
                ? Todo.REMINDER_10_MIN
                : remindertitle.equals(getString(R.string.fifteen_minutes))
                ? Todo.REMINDER_15_MIN
                : remindertitle.equals(getString(R.string.one_hour))
                ? Todo.REMINDER_1_HOUR
                : remindertitle.equals(getString(R.string.one_day))
                ? Todo.REMINDER_1_DAY
                : Todo.REMINDER_NOT_SET;
    }

    /**
     * This is the reverse of getReminderValue(). Any value other than the five reminders, such as
     * REMINDER_NOT_SET, shows the no-reminder label.
     */
    private String getReminderTitle(int reminderRule) {
        return reminderRule == Todo.REMINDER_5_MIN
                ? getString(R.string.five_minutes)
                : reminderRule == Todo.REMINDER_10_MIN
                ? getString(R.string.ten_minutes)
                : reminderRule == Todo.REMINDER_15_MIN
                ? getString(R.string.fifteen_minutes)
                : reminderRule == Todo.REMINDER_1_HOUR
                ? getString(R.string.one_hour)
                : reminderRule == Todo.REMINDER_1_DAY
                ? getString(R.string.one_day)
                : getString(R.string.no_reminder);
    }

    /**
     * Offers the five reminder labels plus the no-reminder label. The chosen text goes straight
     * into mReminder, which getReminderValue later turns back into a value.
     */
    private final View.OnClickListener reminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder b = new AlertDialog.Builder(getFloActivity());
            b.setTitle(R.string.select_reminder_title);
            final String[] types = {
                    getString(R.string.five_minutes),
                    getString(R.string.ten_minutes),
                    getString(R.string.fifteen_minutes),
                    getString(R.string.one_hour),
                    getString(R.string.one_day),
                    getString(R.string.no_reminder),
            };
            b.setItems(types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The no-reminder choice resets the label through
                    // getReminderTitle(REMINDER_NOT_SET) and shows the hint again. Any real choice
                    // hides the hint.
                    if (types[which].equals(getString(R.string.no_reminder))) {
                        mReminder.setText(getReminderTitle(Todo.REMINDER_NOT_SET));
                        mReminderHint.setVisibility(View.VISIBLE);
                    } else {
                        mReminder.setText(types[which]);
                        mReminderHint.setVisibility(View.GONE);
                    }
                    dialog.dismiss();
                }

            });

            b.show();
        }
    };

    /**
     * Clears both the stored assignee and its view, so save() then saves no assignee.
     */
    private void removeAssigned() {
        assignedToParticipant = null;
        mAssigned.removeAllViews();
        mAssignedHint.setVisibility(View.VISIBLE);
        if (mAssigned.getChildCount() == 0) {
            mAssignedHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for contacts that have a photo. Tapping the image, the initials or the remove icon all
     * unassign the contact.
     */
    private void addPhotoAttendee(Contact contact) {
        View attendeeView = LayoutInflater.from(getFloActivity()).inflate(R.layout.meeting_attendee_dialog, null);
        // The email tag is what findViewWithTag looks for when a contact is picked again.
        attendeeView.setTag(contact.getEmail());
        ImageView attendeeImage = (ImageView) attendeeView.findViewById(R.id.attendee_img);
        attendeeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAssigned();
            }
        });
        TextView attendeeAvatar = (TextView) attendeeView.findViewById(R.id.attendee_txt);
        attendeeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAssigned();
            }
        });
        ImageView remove = (ImageView) attendeeView.findViewById(R.id.attendee_remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAssigned();
            }
        });

        Uri photoUri = Uri.parse(contact.getPhoto());
        // The photo is sized to 24dp converted to pixels for this screen, then centre-cropped into
        // a square and cut to a circle.
        int imgSize = FloUtils.dpToPx(getFloActivity(), 24);

        Picasso.with(getFloActivity())
                .load(photoUri)
                .resize(imgSize, imgSize)
                .centerCrop()
                .transform(new CircleTransform())
                .into(attendeeImage);

        // Only the photo shows here, and the initials view is hidden.
        attendeeImage.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.GONE);
        mAssigned.addView(attendeeView);
        if (mAssigned.getChildCount() > 0) {
            mAssignedHint.setVisibility(View.GONE);
        }

    }

    /**
     * Used for contacts without a photo, and for manually typed emails. It shows a generic
     * participant icon with initials from the name on top.
     */
    private void addAvatarAttendee(Contact contact) {
        View attendeeView = LayoutInflater.from(getFloActivity()).inflate(R.layout.meeting_attendee_dialog, null);
        attendeeView.setTag(contact.getEmail());
        ImageView attendeeImage = (ImageView) attendeeView.findViewById(R.id.attendee_img);
        attendeeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAssigned();
            }
        });
        TextView attendeeAvatar = (TextView) attendeeView.findViewById(R.id.attendee_txt);
        attendeeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAssigned();
            }
        });

        attendeeImage.setImageResource(R.drawable.ic_participant);
        StringBuilder avatar = new StringBuilder();
        // Initials come from the first letters of the first two space-separated words. A single
        // word gives its own first two letters instead (all of a shorter one). For example, "ab cd"
        // gives "AC" and "abc" gives "AB".
        String[] parts = contact.getName().trim().split("\\s+");
        if (parts.length == 1) {
            // An empty name trims to one empty part, so no initials are added and the label is
            // blank. A one-letter name gives just that letter.
            avatar.append(parts[0], 0, Math.min(2, parts[0].length()));
        } else if (parts.length > 1) {
            avatar.append(parts[0].charAt(0)).append(parts[1].charAt(0));
        }
        // Initials are always shown upper-case, whatever the case of the name.
        attendeeAvatar.setText(avatar.toString().trim().toUpperCase());
        attendeeImage.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        mAssigned.addView(attendeeView);
        if (mAssigned.getChildCount() > 0) {
            mAssignedHint.setVisibility(View.GONE);
        }
    }

}
