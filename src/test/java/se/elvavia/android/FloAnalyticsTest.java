package se.elvavia.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FloAnalytics reports through the real Mixpanel library, which queues each event in its own
 * database ("mixpanel", table "events") until it is sent; the test reads that queue. A plain
 * Application keeps FloApp's start-up (Sugar, Facebook, Firebase) out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloAnalyticsTest {

    @Test
    public void facebookLoginFailureIsQueuedUnderItsEventName() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(ctx, "test-token");

        FloAnalytics.Facebook.loginFailed(mixpanel, "fb-token", "Wrong password");
        Analytics.trackList(mixpanel, Analytics.PROPERTY.event__edit.toString(), Arrays.asList(
                new JSONObject().put("field", "title"), new JSONObject().put("field", "notes")));

        List<JSONObject> events = queuedEvents(ctx, 3);
        assertEquals("auth_facebook_login_failed", events.get(0).getString("event"));
        assertEquals("Wrong password", events.get(0).getJSONObject("properties").getString("error"));
        assertEquals("event__edit", events.get(1).getString("event"));
        assertEquals("title", events.get(1).getJSONObject("properties").getString("field"));
        assertEquals("notes", events.get(2).getJSONObject("properties").getString("field"));
    }

    /** Mixpanel writes on its own worker thread: waits up to 10 s for the expected count. */
    private static List<JSONObject> queuedEvents(Context ctx, int expected) throws Exception {
        File db = ctx.getDatabasePath("mixpanel");
        List<JSONObject> events = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; events.size() < expected && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            events.clear();
            if (!db.exists()) {
                continue;
            }
            SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = sql.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
                while (c.moveToNext()) {
                    events.add(new JSONObject(c.getString(0)));
                }
            } catch (RuntimeException e) {
                // the table is made on the first write
            } finally {
                sql.close();
            }
        }
        assertEquals(expected, events.size());
        return events;
    }
}
