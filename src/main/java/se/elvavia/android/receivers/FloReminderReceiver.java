package se.elvavia.android.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import se.elvavia.android.R;
import java.util.concurrent.TimeUnit;

import se.elvavia.android.models.Todo;

public class FloReminderReceiver extends BroadcastReceiver {

    private static final String TAG = FloReminderReceiver.class.getSimpleName();

    public static final String ACTION_REMIND_MEETING = "se.elvavia.android.actions.REMIND_MEETING";
    public static final String ACTION_REMIND_TODO = "se.elvavia.android.actions.REMIND_TODO";

    public static final String NOTIFICATION_ID = "se.elvavia.android.extras.REMINDED_NOTIFICATION";
    public static final String REMINDED_MEETING = "se.elvavia.android.extras.REMINDED_MEETING";
    public static final String REMINDED_TODO = "se.elvavia.android.extras.REMINDED_TODO";

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();

        // 22345 is used when the intent carries no id, so all such reminders share one
        // notification slot.
        final int notifId = intent.getIntExtra(NOTIFICATION_ID, 22345);

        if (action.equals(ACTION_REMIND_TODO)) {

            final String target = intent.getStringExtra(REMINDED_TODO);
            // Keeps the receiver alive until the read below has answered.
            final PendingResult result = goAsync();

            Firebase fbTodo = new Firebase(context.getString(R.string.firebase)).child("todos").child(target);
            fbTodo.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Maps to null when nothing exists at the path.
                    Todo todo = dataSnapshot.getValue(Todo.class);
                    if (todo == null) {
                        result.finish();
                        return; // the todo was deleted before its reminder
                    }

                    createTodoReminderNotification(context, todo, notifId);
                    result.finish();
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    Log.e(TAG, firebaseError.getMessage());
                    result.finish();
                }
            });
        }
        else if (action.equals(ACTION_REMIND_MEETING)) {

            intent.getStringExtra(REMINDED_MEETING);
        }
    }

    /**
     * Sets the alarm that fires this receiver at a saved todo's due time less its reminder
     * minutes (counted on the elapsed clock), or clears it when the todo has no due time or no
     * reminder. There is one alarm, and
     * one notification id, a todo, so saving the todo again replaces its alarm.
     */
    public static void scheduleTodoReminder(Context context, Todo todo) {
        // The key's hash serves as both the PendingIntent request code and the notification id.
        // Two keys with the same hash share one alarm and one notification.
        int notificationId = todo.getKey().hashCode();
        Intent remind = new Intent(context, FloReminderReceiver.class)
                .setAction(ACTION_REMIND_TODO)
                .putExtra(REMINDED_TODO, todo.getKey())
                .putExtra(NOTIFICATION_ID, notificationId);
        // With an equal intent and request code, FLAG_UPDATE_CURRENT returns the existing
        // PendingIntent with its extras refreshed. That is why cancel below finds the alarm set
        // earlier.
        PendingIntent operation = PendingIntent.getBroadcast(context, notificationId, remind, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A negative reminder count means no reminder; zero still schedules one at the due time.
        if (todo.getDue() == null || todo.getReminder() < 0) {
            alarmManager.cancel(operation);
        } else {
            // The due time is wall-clock millis. For example, with due = now + 3,600,000 and
            // reminder 15, remindAt = due - 900,000, so the alarm is set 2,700,000 ms (45 minutes)
            // ahead of elapsedRealtime. A remindAt already in the past gives a trigger time in the
            // past, which AlarmManager fires at once.
            long remindAt = todo.getDue() - TimeUnit.MINUTES.toMillis(todo.getReminder());
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + remindAt - System.currentTimeMillis(), operation);
        }
    }

    private void createTodoReminderNotification(Context context, Todo todo, int notificationId) {

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_flo_logo_tiny_dark);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        Notification notification = new NotificationCompat.Builder(context)
                .setGroup("flo")
                .setContentTitle(context.getString(R.string.todo_reminded))
                .setContentText(todo.getTitle())
                .setSmallIcon(R.drawable.ic_meeting_email)
                .setLargeIcon(largeIcon)
                .extend(wearableExtender)
                .setAutoCancel(true)
                .setShowWhen(true)
                .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(notificationId, notification);
    }
}
