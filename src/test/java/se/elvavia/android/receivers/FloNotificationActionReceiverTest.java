package se.elvavia.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.PendingIntent;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import se.elvavia.android.InboxFixture;
import se.elvavia.android.InboxHandler;

@RunWith(RobolectricTestRunner.class)
public class FloNotificationActionReceiverTest {
    private final InboxFixture mInbox = new InboxFixture();

    /**
     * notificationId picks the notification and action picks its button by index, 0 being the
     * first.
     */
    private void press(int notificationId, int action) throws PendingIntent.CanceledException {
        mInbox.notification(notificationId).actions[action].actionIntent.send();
        InboxFixture.idle();
    }

    @Test
    public void acceptingTheInvitePutsItIntoTheCalendar() throws Exception {
        CalendarProvider2.install();
        new InboxHandler(mInbox.context).start();
        // A meetinginvite entry with id i1 that points at meeting m1.
        mInbox.entry("i1", "meetinginvite", "m1");

        // The first button of the first notification, which is expected to add the meeting to the
        // calendar.
        press(0, 0);
        assertEquals(1, InboxFixture.events(mInbox.context, "Weekly sync"));
        assertNull(mInbox.read("users/u1/inbox/i1"));
        // Once answered, the notification is gone along with the entry.
        assertNull(mInbox.notification(0));
        assertEquals(true, mInbox.read("users/u1/meetings/m1"));
        // the cloud key went along, so no second cloud meeting was made
        assertEquals(1, ((Map<?, ?>) mInbox.read("meetings")).size());
    }

    @Test
    public void eachButtonAnswersItsOwnEntry() throws Exception {
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "todoassigned", "t1");
        mInbox.entry("i2", "todoassigned", "t2");

        press(0, 1);
        assertNull(mInbox.read("users/u1/inbox/i1"));
        assertNull(mInbox.read("todos/t1/assignedto"));
        assertNull(mInbox.notification(0));
        assertNotNull(mInbox.read("users/u1/inbox/i2"));
        assertEquals("me@flo.test", mInbox.read("todos/t2/assignedto"));

        press(1, 0);
        assertEquals(false, mInbox.read("todos/t2/pending"));
        assertEquals(true, mInbox.read("users/u1/todos/t2"));
        assertNull(mInbox.read("users/u1/inbox/i2"));
    }

    @Test
    public void eachInviteAnswersItsOwnMeeting() throws Exception {
        CalendarProvider2.install();
        // A second meeting is written before the handler starts, so both invites point at existing
        // meetings.
        mInbox.root.child("meetings/m2").setValue(InboxFixture.map("title", "Retro", "start", 3000L, "end", 4000L));
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "meetinginvite", "m1");
        mInbox.entry("i2", "meetinginvite", "m2");

        press(0, 0);
        assertEquals(true, mInbox.read("users/u1/meetings/m1"));
        // Accepting the first invite must not touch m2 or its inbox entry.
        assertNull(mInbox.read("users/u1/meetings/m2"));
        assertNotNull(mInbox.read("users/u1/inbox/i2"));
    }

    @Test
    public void answeringAGoneTargetOnlyClearsTheEntry() throws Exception {
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "meetinginvite", "m1");
        mInbox.entry("i2", "todoassigned", "t1");
        // The targets are removed after the entries are made but before any press.
        mInbox.root.child("meetings/m1").removeValue();
        mInbox.root.child("todos/t1").removeValue();

        CalendarProvider2.install();
        press(0, 0);
        press(1, 0);
        // With the meeting gone, nothing is added to the calendar.
        assertEquals(0, InboxFixture.events(mInbox.context, "Weekly sync"));
        assertNull(mInbox.read("users/u1/inbox"));
        assertNull(mInbox.read("meetings"));
        assertNull(mInbox.read("todos/t1"));
        assertNull(mInbox.read("users/u1/meetings"));
        assertNull(mInbox.read("users/u1/todos"));
    }
}
