package se.elvavia.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import se.elvavia.android.InboxFixture;
import se.elvavia.android.models.Todo;

@RunWith(RobolectricTestRunner.class)
public class FloReminderReceiverTest {
    private final InboxFixture mInbox = new InboxFixture();

    @Test
    public void savedTodoRemindsAtItsTime() {
        ShadowAlarmManager.setAutoSchedule(true);
        Todo todo = new Todo();
        todo.setKey("t1");
        todo.setDue(System.currentTimeMillis() + Duration.ofHours(1).toMillis());
        todo.setReminder(Todo.REMINDER_15_MIN);
        FloReminderReceiver.scheduleTodoReminder(mInbox.context, todo);

        ShadowLooper.idleMainLooper(44, java.util.concurrent.TimeUnit.MINUTES);
        assertEquals(0, mInbox.notifications.getActiveNotifications().length);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
        Notification reminder = mInbox.notification("t1".hashCode());
        assertEquals("Todo reminder", InboxFixture.text(reminder, Notification.EXTRA_TITLE));
        assertEquals("Buy milk", InboxFixture.text(reminder, Notification.EXTRA_TEXT));
    }
}
