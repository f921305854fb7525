package se.elvavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.elvavia.android.database.TodoNotification;
import se.elvavia.android.models.Message;

@RunWith(RobolectricTestRunner.class)
public class InboxHandlerTest {
    private final InboxFixture mInbox = new InboxFixture();

    @Test
    public void inviteAssignmentAndMessagesGiveTheirNotifications() {
        // The handler starts before any entry is written, so its listener sees each entry being
        // added.
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "meetinginvite", "m1");
        mInbox.entry("i2", "todoassigned", "t1");
        mInbox.entry("i3", "todoaccepted", "t2");
        mInbox.entry("i4", "meetingchanged", "m1");
        mInbox.entry("i5", "assetadded", "t1");

        // The invite is posted under id 0 and the assignment under id 1, each with its own
        // actions.
        Notification invite = mInbox.notification(0);
        assertEquals("Meeting invite", InboxFixture.text(invite, Notification.EXTRA_TITLE));
        assertEquals("Ann Lee invited you to Weekly sync", InboxFixture.text(invite, Notification.EXTRA_TEXT));
        assertEquals("Accept", invite.actions[0].title);
        assertEquals("Decline", invite.actions[1].title);
        Notification assigned = mInbox.notification(1);
        assertEquals("Ann Lee assigned Buy milk to you", InboxFixture.text(assigned, Notification.EXTRA_TEXT));
        assertEquals(2, assigned.actions.length);
        // meetingchanged counts: it was a second "tododeclined" branch
        assertEquals("3 new messages", InboxFixture.text(mInbox.notification(-1), Notification.EXTRA_TITLE));
        // Three active notifications: the invite, the assignment and the summary.
        assertEquals(3, mInbox.notifications.getActiveNotifications().length);
        assertEquals(1, TodoNotification.find(TodoNotification.class, "target_id = ?", "t1").size());
        // a todo message keeps a row too: contains("TODO") never matched
        assertEquals(1, TodoNotification.find(TodoNotification.class, "target_id = ?", "t2").size());

        mInbox.root.child("users/u1/inbox/i2").removeValue();
        InboxFixture.idle();
        assertNull(mInbox.notification(1));
        assertEquals(0, TodoNotification.find(TodoNotification.class, "target_id = ?", "t1").size());
    }

    @Test
    public void summaryTapCarriesTheNewestMessageWithItsKey() {
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "todoaccepted", "t1");
        mInbox.entry("i2", "tododeclined", "t2");

        Notification summary = mInbox.notification(-1);
        Message message = (Message) shadowOf(summary.contentIntent).getSavedIntent()
                .getSerializableExtra("se.foab.android.extras.MESSAGE");
        assertEquals("tododeclined", message.getType());
        assertEquals("i2", message.getKey());
    }

    @Test
    public void summaryGoesWithItsLastMessage() {
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "todoaccepted", "t1");
        mInbox.entry("i2", "todochanged", "t2");

        // The summary stays while a message remains and is cancelled together with the last one.
        mInbox.root.child("users/u1/inbox/i1").removeValue();
        InboxFixture.idle();
        assertEquals(1, mInbox.notifications.getActiveNotifications().length);
        mInbox.root.child("users/u1/inbox/i2").removeValue();
        InboxFixture.idle();
        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
    }

    @Test
    public void entriesWhoseTargetIsGoneShowNothing() {
        // Both targets are deleted before the handler starts, so the fetches for m1 and t1 find
        // nothing.
        mInbox.root.child("meetings/m1").removeValue();
        mInbox.root.child("todos/t1").removeValue();
        new InboxHandler(mInbox.context).start();
        mInbox.entry("i1", "meetinginvite", "m1");
        mInbox.entry("i2", "todoassigned", "t1");

        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
    }

    @Test
    public void entriesRemovedBeforeTheirFetchReturnsShowNothing() {
        new InboxHandler(mInbox.context).start();
        // The entries are written without idling, and the whole inbox is removed before idle runs,
        // so every fetch completes only after its entry is gone.
        mInbox.root.child("users/u1/inbox/i1").setValue(InboxFixture.map("type", "meetinginvite", "target", "m1", "timestamp", 1000L));
        mInbox.root.child("users/u1/inbox/i2").setValue(InboxFixture.map("type", "todoassigned", "target", "t1", "timestamp", 1000L));
        mInbox.root.child("users/u1/inbox/i3").setValue(InboxFixture.map("type", "todoaccepted", "target", "t2", "timestamp", 1000L));
        mInbox.root.child("users/u1/inbox").removeValue();
        InboxFixture.idle();

        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
    }

    @Test
    public void stoppedHandlerShowsNoMore() {
        InboxHandler handler = new InboxHandler(mInbox.context);
        handler.start();
        // A stop right after start leaves no listener, so the later entry posts nothing.
        handler.stop();
        mInbox.entry("i1", "meetinginvite", "m1");

        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
    }
}
