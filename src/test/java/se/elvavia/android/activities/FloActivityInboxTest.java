/*
 * Robolectric tests of FloActivity's inbox messages, built on InboxFixture's Firebase data and
 * notifications. An entry written under users/u1/inbox posts a notification while a signed-in main
 * screen listens. Tapping the summary notification yields an intent, which either builds a new
 * FloActivity or is delivered to a running one through newIntent. The activity then shows a
 * snackbar naming the message and its target. Pressing OK removes the entry. snackbar and pressOk
 * are static and package-visible, and both idle the fixture so queued work runs first.
 */
package se.elvavia.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.elvavia.android.InboxFixture;

@RunWith(RobolectricTestRunner.class)
public class FloActivityInboxTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own fixture.
     */
    private final InboxFixture mInbox = new InboxFixture();

    /** Taps the summary notification; gives the intent it starts FloActivity with. */
    private Intent tapSummary() throws Exception {
        // Index -1 picks the summary notification; sending its PendingIntent records the activity
        // start on the shadow application instead of launching it.
        mInbox.notification(-1).contentIntent.send();
        InboxFixture.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String snackbar(FloActivity activity) {
        InboxFixture.idle();
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    static void pressOk(FloActivity activity) {
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        InboxFixture.idle();
    }

    @Test
    public void signedInScreenNotifiesUntilFirebaseStops() {
        FloActivity main = Robolectric.buildActivity(FloActivity.class).setup().get();
        mInbox.entry("i1", "meetinginvite", "m1");
        // While the screen listens, the first entry posts notification 0.
        assertNotNull(mInbox.notification(0));

        main.stopFirebase();
        mInbox.entry("i2", "todoassigned", "t1");
        // After stopFirebase, a new entry posts no notification, so index 1 stays empty.
        assertNull(mInbox.notification(1));
    }

    @Test
    public void tappingTheSummaryShowsItsMessage() throws Exception {
        ActivityController<FloActivity> main = Robolectric.buildActivity(FloActivity.class).setup();
        mInbox.entry("i1", "todoaccepted", "t1");
        FloActivity opened = Robolectric.buildActivity(FloActivity.class, tapSummary()).setup().get();
        assertEquals("Todo accepted: Buy milk", snackbar(opened));
        pressOk(opened);
        assertNull(mInbox.read("users/u1/inbox/i1"));
        // OK both deletes the entry and clears every active notification.
        assertEquals(0, mInbox.notifications.getActiveNotifications().length);

        mInbox.entry("i2", "meetingchanged", "m1");
        // The second tap goes to the already running screen as a new intent, not to a new
        // activity.
        main.newIntent(tapSummary());
        assertEquals("Meeting changed: Weekly sync", snackbar(main.get()));
    }

    @Test
    public void deletedTodoIsToldByTheTitleInItsEntry() throws Exception {
        ActivityController<FloActivity> main = Robolectric.buildActivity(FloActivity.class).setup();
        mInbox.root.child("todos/t1").removeValue();
        mInbox.root.child("users/u1/inbox/i1").setValue(InboxFixture.map("type", "tododeleted", "target", "t1",
                "timestamp", 1000L, "title", "Buy milk"));
        InboxFixture.idle();
        main.newIntent(tapSummary());
        assertEquals("Todo deleted: Buy milk", snackbar(main.get()));
    }

    @Test
    public void okOnAFileRemovedFromAMeetingClearsTheEntry() throws Exception {
        ActivityController<FloActivity> main = Robolectric.buildActivity(FloActivity.class).setup();
        mInbox.root.child("users/u1/inbox/i1").setValue(InboxFixture.map("type", "assetdeleted", "target", "m1",
                "timestamp", 1000L, "entitytype", "meetings", "assetid", "a1"));
        InboxFixture.idle();
        // The notification line shows only "File removed:", while the snackbar adds the meeting
        // title "Weekly sync".
        assertEquals("File removed:", mInbox.notification(-1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        main.newIntent(tapSummary());
        assertEquals("File removed: Weekly sync", snackbar(main.get()));
        pressOk(main.get());
        assertNull(mInbox.read("users/u1/inbox/i1"));
    }

    @Test
    public void messageWhoseTargetIsGoneShowsTheError() throws Exception {
        ActivityController<FloActivity> main = Robolectric.buildActivity(FloActivity.class).setup();
        mInbox.entry("i1", "todochanged", "t1");
        // The target is removed after the entry is posted, so tapping shows the error text, and OK
        // still clears the entry.
        mInbox.root.child("todos/t1").removeValue();
        main.newIntent(tapSummary());
        assertEquals("This message could not be shown", snackbar(main.get()));
        pressOk(main.get());
        assertNull(mInbox.read("users/u1/inbox/i1"));
    }
}
