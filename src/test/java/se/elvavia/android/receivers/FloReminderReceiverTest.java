package se.elvavia.android.receivers;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import se.elvavia.android.InboxFixture;
import se.elvavia.android.helpers.FirebaseHelper;
import se.elvavia.android.models.Todo;

@RunWith(RobolectricTestRunner.class)
public class FloReminderReceiverTest {
    private final InboxFixture mInbox = new InboxFixture();

    private Todo save(String title, Long due, int reminder) {
        Todo todo = new Todo();
        todo.setTitle(title);
        todo.setDue(due);
        todo.setReminder(reminder);
        new FirebaseHelper.TodoHelper.CreateTodoTask(mInbox.context, null, false).execute(todo);
        InboxFixture.idle();
        return todo;
    }

    @Test
    public void savedTodoRemindsAtItsTime() {
        ShadowAlarmManager.setAutoSchedule(true);
        // Due in 60 minutes with a 15-minute reminder, so the alarm falls at 60 - 15 = 45 minutes
        // from now.
        Todo todo = save("Pay rent", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), Todo.REMINDER_15_MIN);

        // At 44 minutes the alarm has not fired; the next minute reaches 45 and the reminder
        // appears.
        ShadowLooper.idleMainLooper(44, TimeUnit.MINUTES);
        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Notification reminder = mInbox.notification(todo.getKey().hashCode());
        assertEquals("Todo reminder", InboxFixture.text(reminder, Notification.EXTRA_TITLE));
        assertEquals("Pay rent", InboxFixture.text(reminder, Notification.EXTRA_TEXT));
    }

    @Test
    public void todoWithoutDueTimeOrReminderSetsNoAlarm() {
        save("Someday", null, Todo.REMINDER_1_HOUR);
        save("No reminder", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), Todo.REMINDER_NOT_SET);

        assertEquals(0, org.robolectric.Shadows.shadowOf((android.app.AlarmManager)
                mInbox.context.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void reminderOfADeletedTodoShowsNothing() {
        ShadowAlarmManager.setAutoSchedule(true);
        Todo todo = save("Gone soon", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10), Todo.REMINDER_5_MIN);
        mInbox.root.child("todos").child(todo.getKey()).removeValue();

        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
    }
}
