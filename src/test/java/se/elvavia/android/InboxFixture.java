package se.elvavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseStandIn;
import com.firebase.client.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in user "u1" with a meeting and two todos in the database, inbox entries written as the
 * service writes them, and AsyncTasks run at once.
 */
public class InboxFixture {
    public final Context context = RuntimeEnvironment.getApplication();
    public final Firebase root;
    public final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    public InboxFixture() {
        FirebaseStandIn.reset();
        // Runnable::run executes AsyncTask work inline, so it completes while the looper idles
        // instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle data = new Bundle();
        data.putString("firebase_uid", "u1");
        FloUtils.Firebase.storeData(context, data);
        root = new Firebase(context.getString(R.string.firebase));
        root.child("meetings/m1").setValue(map("title", "Weekly sync", "start", 1000L, "end", 2000L));
        root.child("todos/t1").setValue(map("title", "Buy milk", "assignedto", "me@flo.test", "pending", true));
        root.child("todos/t2").setValue(map("title", "Call Bo", "assignedto", "me@flo.test", "pending", true));
    }

    /**
     * Arguments alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws on the last key, and a non-String key throws ClassCastException.
     */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /**
     * Every entry gets timestamp 1000 and sender Ann Lee, which is where the "Ann Lee invited you"
     * texts come from.
     */
    public void entry(String id, String type, String target) {
        root.child("users/u1/inbox/" + id).setValue(map("type", type, "target", target, "timestamp", 1000L,
                "from", map("firstname", "Ann", "surname", "Lee")));
        idle();
    }

    public Object read(String path) {
        // The one-element array lets the anonymous listener hand its value out; it stays null if
        // the callback has not run by the end of idle.
        final Object[] value = new Object[1];
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        idle();
        return value[0];
    }

    public Notification notification(int id) {
        // Robolectric's shadow keeps notifications by id; the result is null when nothing is
        // active under that id.
        return shadowOf(notifications).getNotification(id);
    }

    /** How many events of the device calendar have this title. */
    public static int events(Context context, String title) {
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, CalendarContract.Events.TITLE + " = ?", new String[]{title}, null)) {
            return c.getCount();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }
}
