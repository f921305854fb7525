/*
 * Shows an inbox meeting invite on the main screen, accepts it through the snackbar action, and
 * checks the three results. The meeting lands in the calendar, the user's meetings index marks it
 * true, and the inbox entry is removed. `InboxFixture` seeds the cloud inbox, and each `idle` lets
 * the asynchronous cloud and provider work finish before the next step.
 */
package se.elvavia.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.elvavia.android.InboxFixture;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.models.Message;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
    /**
     * The fixture holds the seeded cloud data and the context the calendar queries run against.
     */
    private final InboxFixture mInbox = new InboxFixture();

    @Test
    public void okOnAnInvitePutsTheMeetingIntoTheCalendar() {
        CalendarProvider2.install();
        FloActivity main = Robolectric.buildActivity(FloActivity.class).setup().get();
        // This seeds inbox entry i1 as a meeting invite pointing at meeting m1. The `Message`
        // below must carry the same ids.
        mInbox.entry("i1", "meetinginvite", "m1");
        Message invite = new Message("i1", null, "m1", 1000L, Message.TYPE_MEETING_INVITE, null, null, null);

        MessageHandler.newInstance(main.findViewById(android.R.id.content), invite).handle();
        InboxFixture.idle();
        // Clicking the snackbar action accepts the invite. The snackbar exists only after `handle`
        // and the idle above.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        InboxFixture.idle();
        // the event id of a mapped Meeting is always null, so the calendar never got it
        assertEquals(1, InboxFixture.events(mInbox.context, "Weekly sync"));
        // Accepting adds m1 to the user's meetings index and deletes the inbox entry.
        assertEquals(true, mInbox.read("users/u1/meetings/m1"));
        assertNull(mInbox.read("users/u1/inbox/i1"));
    }
}
