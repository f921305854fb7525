/*
 * Fills the Meeting tab of the create dialog through a driver that types, clicks, picks contacts
 * and confirms pickers. Each save is then checked in the calendar provider's Events, Reminders and
 * Attendees tables and, for the first case, in the cloud store under the user's meetings index and
 * the meeting's own node. The other cases cover odd participant names, the default reminder,
 * clearing a reminder, the monthly rule and the checks that keep the dialog open. `open` must run
 * before any field is touched, because it shows the dialog the driver acts on.
 */
package se.elvavia.android.fragments;

import android.app.TimePickerDialog;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.android.providers.contacts.ContactsProvider2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TimeZone;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.dialogs.CreateDialogDriver;
import se.elvavia.android.models.Meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Creating a meeting in the Meeting tab of the create dialog. */
@RunWith(RobolectricTestRunner.class)
public class MeetingFragmentTest {

    /**
     * A new driver per case gives each one its own activity and app state.
     */
    private CreateDialogDriver user;

    @Before
    public void setUp() {
        user = new CreateDialogDriver();
    }

    /**
     * Opens the create dialog on the Meeting tab, with both tab bundles built from the same start
     * time. Any dialog still showing is cancelled first, so only one is ever open. The trailing
     * idle lets the fragment transaction finish before fields are looked up.
     */
    private void open(long start) {
        if (user.dialog() != null) {
            user.click(R.id.dialog_core_cancel);
        }
        CoreDialog.newInstance(CoreDialog.TAB_MEETING, MeetingFragment.bundleFactory(start),
                TodoFragment.bundleFactory(start)).show(user.activity.getSupportFragmentManager(), CoreDialog.TAG);
        user.idle();
    }

    @Test
    public void aWeeklyMeetingWithTwoParticipantsAndAReminderLandsInTheCalendarAndTheCloud() throws Exception {
        open(user.nine);
        user.type(R.id.fragment_meeting_title, "Planning");
        user.click(R.id.fragment_meeting_starttime);
        // The picker is set to 10:00. The later asserts expect a start of `nine` plus one hour, so
        // `nine` is 09:00 of the same day.
        user.confirm(TimePickerDialog.class, d -> d.updateTime(10, 0));

        final AutoCompleteTextView place = (AutoCompleteTextView) user.view(R.id.fragment_meeting_location);
        place.requestFocus();
        user.type(R.id.fragment_meeting_location, "stockholm cen");
        // Location suggestions arrive asynchronously, so this waits until the adapter has at least
        // one row before tapping the first.
        user.waitFor(() -> place.getAdapter().getCount() > 0);
        place.showDropDown(); // the field shows it itself once its window has focus
        assertTrue("the suggestions show", place.isPopupShowing());
        user.tapSuggestion(place, 0);

        user.click(R.id.fragment_meeting_participants);
        user.pickContact(1502, "ada@example.com");
        user.click(R.id.fragment_meeting_participanticon);
        // The same contact pick, now begun from the participant icon and with no address, must add
        // nothing. The asserts below find only the picked contact and the typed address.
        user.pickContact(1502, null);
        user.type(R.id.fragment_meeting_participants_manual, "bob.smith@example.com");
        user.click(R.id.fragment_meeting_participants_manual_add);

        // This expands the dialog so the reminder, repeat and note fields can be reached.
        user.click(R.id.dialog_core_moreless);
        user.click(R.id.fragment_meeting_reminder_clickarea);
        // Option 2 in the reminder list becomes a 15-minute alert reminder, as the Reminders query
        // below asserts.
        user.choose(2);
        user.click(R.id.fragment_meeting_recurring);
        // Option 1 in the repeat list is stored as the rule "FREQ=DAILY;INTERVAL=7", which means
        // every seventh day.
        user.choose(1);
        user.type(R.id.fragment_meeting_note, "Bring the figures");
        user.click(R.id.dialog_core_save);

        assertNull("the dialog closed", user.dialog());
        assertTrue("the timeline shows it", user.onTimeline("Planning"));
        // The chosen 10:00 start is `nine` plus 3,600,000 ms, one hour.
        long ten = user.nine + 3600000;
        Cursor event = user.app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events._ID,
                Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND,
                Events.DURATION, Events.RRULE, Events.EVENT_TIMEZONE, Events.CALENDAR_ID}, null, null, null);
        assertTrue(event.moveToFirst());
        long eventId = event.getLong(0);
        assertEquals("Planning", event.getString(1));
        assertEquals("Bring the figures", event.getString(2));
        assertEquals("Stockholm Central Station, Centralplan 15, Stockholm", event.getString(3));
        assertEquals(ten, event.getLong(4));
        // A recurring event keeps no DTEND. Its length is stored instead as DURATION "PT3600S",
        // one hour.
        assertNull(event.getString(5));
        assertEquals("PT3600S", event.getString(6));
        assertEquals("FREQ=DAILY;INTERVAL=7", event.getString(7));
        assertEquals(TimeZone.getDefault().getID(), event.getString(8));
        // The event is expected in calendar 1.
        assertEquals(1, event.getLong(9));
        assertFalse(event.moveToNext());
        event.close();

        Cursor reminder = user.app.getContentResolver().query(Reminders.CONTENT_URI,
                new String[]{Reminders.MINUTES, Reminders.METHOD}, Reminders.EVENT_ID + " = " + eventId, null, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(15, reminder.getInt(0));
        assertEquals(Reminders.METHOD_ALERT, reminder.getInt(1));
        reminder.close();

        Cursor attendees = user.app.getContentResolver().query(Attendees.CONTENT_URI,
                new String[]{Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_NAME}, Attendees.EVENT_ID + " = " + eventId,
                null, Attendees.ATTENDEE_EMAIL);
        assertEquals(2, attendees.getCount());
        attendees.moveToFirst();
        assertEquals("ada@example.com", attendees.getString(0));
        assertEquals("Ada Lovelace", attendees.getString(1));
        attendees.moveToNext();
        assertEquals("bob.smith@example.com", attendees.getString(0));
        attendees.close();

        // The user's meetings index maps each meeting key to true. Exactly one key proves a single
        // cloud write.
        Map<?, ?> mine = (Map<?, ?>) user.cloud("users/" + CreateDialogDriver.UID + "/meetings").getValue();
        assertEquals(1, mine.size());
        Object key = mine.keySet().iterator().next();
        assertEquals(true, mine.get(key));
        Meeting cloud = user.cloud("meetings/" + key).getValue(Meeting.class);
        assertEquals("Planning", cloud.getTitle());
        assertEquals("Bring the figures", cloud.getDescription());
        assertEquals("Stockholm Central Station, Centralplan 15, Stockholm", cloud.getLocation());
        assertEquals(Long.valueOf(ten), cloud.getStart());
        // The cloud copy stores an explicit end, start plus one hour, though the calendar row
        // holds only a duration.
        assertEquals(Long.valueOf(ten + 3600000), cloud.getEnd());
        assertEquals(CreateDialogDriver.UID, cloud.getOwner());
        // The cloud meeting links back to the calendar row through its persistent id, the event id
        // as a string.
        assertEquals(Long.toString(eventId), cloud.getPersistentId());
        assertEquals(2, cloud.getParticipants().size());
        assertNotNull(cloud.getParticipants().get("bob,smith@example,com"));
    }

    /** A one-letter name and an address whose local part ends in a dot threw making the initials. */
    @Test
    public void aOneLetterNameOrAnAddressEndingInADotStillGivesParticipants() {
        // A contact whose name is the single letter "Q" is added before the dialog opens, so the
        // picker can return it.
        ContactsProvider2.add(user.app, "Q", "q@example.com", null, null);
        open(user.nine);
        user.type(R.id.fragment_meeting_title, "Planning");
        user.click(R.id.fragment_meeting_participants);
        user.pickContact(1502, "q@example.com");
        user.type(R.id.fragment_meeting_participants_manual, "ann.@example.com");
        user.click(R.id.fragment_meeting_participants_manual_add);
        user.click(R.id.dialog_core_save);

        Cursor attendees = user.app.getContentResolver().query(Attendees.CONTENT_URI, null, null, null, null);
        // Both the one-letter contact and the address ending "ann." before the '@' become
        // attendees.
        assertEquals(2, attendees.getCount());
        attendees.close();
    }

    /** A new meeting gets the default reminder chosen in the calendar settings. */
    @Test
    public void aNewMeetingGetsTheDefaultReminder() {
        // A 60-minute default reminder is set before opening, so a meeting saved with no reminder
        // choice gets it.
        FloUtils.Calendars.setDefaultReminder(user.app, 60);
        open(user.nine);
        user.type(R.id.fragment_meeting_title, "Planning");
        user.click(R.id.dialog_core_save);

        Cursor reminder = user.app.getContentResolver().query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                null, null, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(60, reminder.getInt(0));
        reminder.close();
    }

    @Test
    public void noReminderChosenAfterAReminderSavesNone() {
        open(user.nine);
        user.type(R.id.fragment_meeting_title, "Planning");
        user.click(R.id.dialog_core_moreless);
        user.click(R.id.fragment_meeting_reminder_clickarea);
        // Choosing option 2 and then option 5 leaves no reminder at all: the later choice clears
        // the earlier one, and zero rows are saved.
        user.choose(2);
        user.click(R.id.fragment_meeting_reminder_clickarea);
        user.choose(5);
        user.click(R.id.dialog_core_save);

        Cursor reminders = user.app.getContentResolver().query(Reminders.CONTENT_URI, null, null, null, null);
        assertEquals(0, reminders.getCount());
        reminders.close();
    }

    @Test
    public void aMonthlyRepeatIsSavedAsMeetingsMonthlyRule() {
        open(user.nine);
        user.type(R.id.fragment_meeting_title, "Rent");
        user.click(R.id.dialog_core_moreless);
        user.click(R.id.fragment_meeting_recurring);
        // Option 2 in the repeat list is saved as `Meeting.EVERY_MONTH`.
        user.choose(2);
        user.click(R.id.dialog_core_save);

        Cursor event = user.app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.RRULE},
                null, null, null);
        event.moveToFirst();
        assertEquals(Meeting.EVERY_MONTH, event.getString(0));
        event.close();
    }

    @Test
    public void eachCheckShowsItsToastAndKeepsTheDialogWithWhatWasTyped() {
        open(user.nine);
        // Saving with no title shows the title toast and leaves the dialog open.
        user.click(R.id.dialog_core_save);
        assertEquals(user.app.getString(R.string.title_required), ShadowToast.getTextOfLatestToast());
        assertNotNull(user.dialog());

        // Forms filled from arguments without a usable time: none at all, or one ending at 0.
        long[] starts = {0, -3600000};
        int[] toasts = {R.string.start_time_required, R.string.end_time_required};
        for (int i = 0; i < starts.length; i++) {
            // Start 0 counts as no start and gives the start-time toast. Start -3,600,000 gives an
            // end of -3,600,000 + 3,600,000 = 0, which gives the end-time toast.
            open(starts[i]);
            user.type(R.id.fragment_meeting_title, "Planning");
            user.click(R.id.dialog_core_save);
            assertEquals(user.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The typed title survives each refused save.
            assertEquals("Planning", ((EditText) user.view(R.id.fragment_meeting_title)).getText().toString());
        }
        Cursor events = user.app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null);
        // None of the refused saves wrote an event.
        assertEquals(0, events.getCount());
        events.close();
    }
}
