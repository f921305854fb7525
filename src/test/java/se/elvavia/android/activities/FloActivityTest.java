package se.elvavia.android.activities;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.helpers.CalendarHelper;
import se.elvavia.android.helpers.meeting.MeetingFinder;
import se.elvavia.android.helpers.meeting.MeetingInserter;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;
import se.elvavia.android.timelinev2.AllDayEventsView;
import se.elvavia.android.bucket.BucketView;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.fragments.TodoFragment;
import se.elvavia.android.timelinev2.TimelineView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as a signed-in user sees it, with a device calendar holding a morning meeting,
 * two overlapping afternoon meetings, an all-day event and a weekly meeting, and a dated and an
 * undated todo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FloActivityTest {
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600000L;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Local midnight of the test day; every event time is an offset from it.
     */
    private long today;
    /**
     * The id of the local calendar that all meetings are inserted into.
     */
    private long calendar;

    @Before
    public void setUp() {
        FirebaseStandIn.reset();
        CalendarProvider2.install();
        Bundle user = new Bundle();
        user.putString("firebase_uid", "u1");
        FloUtils.Firebase.storeData(app, user);
        app.getSharedPreferences(FloUtils.PREFS, 0).edit().putBoolean("coachmarks_seen", true).apply();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        today = cal.getTimeInMillis();
        // 0xFF00AA00 is an opaque ARGB colour, and the same address is both the account and the
        // owner.
        calendar = CalendarHelper.insertLocalCalendar(app, "me@flo.se", "Work", 0xFF00AA00, "me@flo.se");
    }

    private long meeting(String title, long start, long end) {
        // Returns the new event's id, which droppingAMeetingMovesItInTheCalendar uses to look the
        // meeting up after the drop.
        return new MeetingInserter(app).insertMeeting(Long.toString(calendar), title, null, null, start, end, TimeZone.getDefault().getID());
    }

    /**
     * Inserts events directly with DURATION instead of an end time, so recurring and all-day
     * events can be made; all-day events are stored in UTC.
     */
    private void event(String title, long start, String duration, String rrule, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.DURATION, duration);
        values.put(Events.RRULE, rrule);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        app.getContentResolver().insert(Events.CONTENT_URI, values);
    }

    private void todo(String key, String title, Long due) {
        Map<String, Object> todo = new HashMap<>();
        todo.put("title", title);
        todo.put("due", due);
        Firebase root = new Firebase(app.getString(R.string.firebase));
        root.child("todos/" + key).setValue(todo);
        root.child("users/u1/todos/" + key).setValue(true);
    }

    private void scenario() {
        meeting("Standup", today + 9 * H, today + 10 * H);
        meeting("Review", today + 14 * H, today + 16 * H);
        meeting("Pairing", today + 15 * H, today + 17 * H);
        // All-day events start at UTC midnight of their date: at UTC+2, local midnight is 22:00
        // UTC of the day before, and adding the 2 h offset gives 00:00 UTC of the same date.
        long utcDate = today + TimeZone.getDefault().getOffset(today);
        event("Holiday", utcDate, "P1D", null, true);
        // Starting a week ago at 11:00 and repeating weekly for an hour, this meeting also occurs
        // today and a week from today at 11:00.
        event("Weekly", today - 7 * 24 * H + 11 * H, "P3600S", "FREQ=WEEKLY", false);
        todo("t1", "Call Anna", today + 12 * H);
        // Buy milk has no due date, so it belongs in the bucket rather than on the timeline.
        todo("t2", "Buy milk", null);
    }

    private FloActivity start() {
        // visible() attaches the window so views are laid out, and idling then runs the loads the
        // activity posted.
        FloActivity activity = Robolectric.buildActivity(FloActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(View item) {
        TextView title = (TextView) item.findViewById(R.id.element_meeting_title);
        return String.valueOf((title != null ? title : (TextView) item.findViewById(R.id.element_todo_title)).getText());
    }

    @Test
    public void showsTheDayInItsPlaces() {
        scenario();
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);

        assertEquals(5, timeline.getChildCount());
        String[] titles = {"Standup", "Weekly", "Review", "Pairing", "Call Anna"};
        long[] starts = {9, 11, 14, 15, 12};
        int dp3 = FloUtils.dpToPx(activity, 3);
        for (int i = 0; i < titles.length; i++) {
            View item = timeline.getChildAt(i);
            assertEquals(titles[i], title(item));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
            // Each item sits 3 dp above its start hour's offset.
            assertEquals(titles[i], timeline.getVerticalOffset(today + starts[i] * H, -dp3), params.topMargin);
        }
        // the overlapping afternoon meetings side by side, the others the whole meeting column
        int left = ((RelativeLayout.LayoutParams) timeline.getChildAt(0).getLayoutParams()).leftMargin;
        RelativeLayout.LayoutParams review = (RelativeLayout.LayoutParams) timeline.getChildAt(2).getLayoutParams();
        RelativeLayout.LayoutParams pairing = (RelativeLayout.LayoutParams) timeline.getChildAt(3).getLayoutParams();
        int column = ((RelativeLayout.LayoutParams) timeline.getChildAt(0).getLayoutParams()).width;
        assertTrue(column > 0);
        assertEquals(left, review.leftMargin);
        // Review and Pairing overlap from 15:00 to 16:00, so each takes half the column: with a
        // 300 px column, Review is 150 wide at left and Pairing starts at left + 150. A delta of 1
        // allows for rounding.
        assertEquals(column / 2, review.width, 1);
        assertEquals(left + column / 2, pairing.leftMargin, 1);
        // the todo in the right-hand column
        RelativeLayout.LayoutParams todo = (RelativeLayout.LayoutParams) timeline.getChildAt(4).getLayoutParams();
        // Either the end or the right alignment rule satisfies the check.
        assertTrue(todo.getRule(RelativeLayout.ALIGN_PARENT_END) != 0 || todo.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);

        AllDayEventsView allDay = (AllDayEventsView) activity.findViewById(R.id.flo_allday);
        assertEquals(1, allDay.getChildCount());
        assertEquals("Holiday", ((TextView) allDay.getChildAt(0).findViewById(R.id.element_allday_title)).getText().toString());
        BucketView bucket = (BucketView) activity.findViewById(R.id.flo_bucket);
        assertEquals(1, bucket.getChildCount());
        assertEquals("Buy milk", title(bucket.getChildAt(0)));
    }

    @Test
    public void aWeekLaterShowsOnlyTheWeeklyMeeting() {
        scenario();
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);

        // The timeline scrolls to 08:00 a week ahead; computeScroll and idling apply the scroll
        // and the reload.
        timeline.scrollToTimestamp(today + 7 * 24 * H + 8 * H, false, false);
        timeline.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        // The focus sits an hour below the scroll target, at 09:00, within five minutes.
        assertEquals(today + 7 * 24 * H + 9 * H, activity.focusTimestamp, 5 * 60000);
        assertEquals(1, timeline.getChildCount());
        assertEquals("Weekly", title(timeline.getChildAt(0)));
        // Holiday lasts one day, so the all-day row is empty a week later.
        assertEquals(0, ((AllDayEventsView) activity.findViewById(R.id.flo_allday)).getChildCount());
    }

    @Test
    public void reloadsWhenTheCalendarOrTheTodosChange() {
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);
        // Without scenario the calendar is empty.
        assertEquals(0, timeline.getChildCount());

        long now = activity.focusTimestamp;
        // Inserting a meeting at the current focus changes the calendar, and the screen reloads
        // while the looper idles.
        meeting("Lunch", now, now + H);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, timeline.getChildCount());

        todo("t3", "Water plants", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((BucketView) activity.findViewById(R.id.flo_bucket)).getChildCount());
    }

    @Test
    public void tappingAWeekdayFocusesThatDay() {
        FloActivity activity = start();
        android.widget.LinearLayout weekbar = (android.widget.LinearLayout) activity.findViewById(R.id.flo_weekbar);
        assertEquals(7, weekbar.getChildCount());
        Calendar cal = Calendar.getInstance();
        // Today's position in the week bar: with Monday (2) as first day and a Wednesday (4), (4 −
        // 2 + 7) % 7 = 2.
        int index = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        // Any other day works; day 0 is chosen unless today is already there.
        int other = index == 0 ? 1 : 0;

        weekbar.getChildAt(other).performClick();
        // Sleeping advances Robolectric's clock past the scroll animation before computeScroll
        // reads it.
        SystemClock.sleep(600);
        ((TimelineView) activity.findViewById(R.id.flo_timeline)).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        // the day from 07:30 at the top, its focus row an hour below
        assertEquals(today + (other - index) * 24 * H + 8 * H + H / 2, activity.focusTimestamp, 5 * 60000);
    }

    /** A change of day placed the new day's items against the new focus, then moved them by the scroll again. */
    @Test
    public void afterADayChangeTheItemsSitAtTheirHours() {
        scenario();
        // today + 36 h is noon tomorrow.
        meeting("Tomorrow", today + 36 * H, today + 37 * H);
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);
        android.widget.LinearLayout weekbar = (android.widget.LinearLayout) activity.findViewById(R.id.flo_weekbar);
        Calendar cal = Calendar.getInstance();
        int index = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        // The screen moves to another day and back before the items are checked.
        weekbar.getChildAt(index == 0 ? 1 : 0).performClick();
        settle(timeline);
        weekbar.getChildAt(index).performClick();
        settle(timeline);
        assertEquals(5, timeline.getChildCount());
        assertAtTheirHours(timeline);

        // a swipe to the next day
        timeline.scrollToTimestamp(today + 24 * H + 7 * H + H / 2, false, true);
        settle(timeline);
        assertEquals("Tomorrow", title(timeline.getChildAt(timeline.getChildCount() - 1)));
        assertAtTheirHours(timeline);

        // The now button moves the timeline back to the present.
        activity.findViewById(R.id.flo_now).performClick();
        settle(timeline);
        assertTrue(timeline.getChildCount() > 0);
        assertAtTheirHours(timeline);
    }

    /** A pinch changed the hour height but left the scroll offset in the old one: the next scroll moved the focus off the items. */
    @Test
    public void afterAPinchTheItemsSitAtTheirHours() {
        scenario();
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);
        timeline.scrollToTimestamp(today + 8 * H, false, true);
        settle(timeline);
        for (boolean large : new boolean[]{true, false}) {
            timeline.toggleTwelveHourMode(large); // what a pinch in (12 hours) and out does
            settle(timeline);
            assertAtTheirHours(timeline);
            // Scrolls by 50 px after the hour height has changed.
            timeline.doScroll(-50);
            settle(timeline);
            assertAtTheirHours(timeline);
        }
        activity.findViewById(R.id.flo_now).performClick();
        settle(timeline);
        assertAtTheirHours(timeline);
    }

    /**
     * Advances the clock past the animation, applies the scroll and runs the posted work.
     */
    private static void settle(TimelineView timeline) {
        SystemClock.sleep(600);
        timeline.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Child i is taken to be adapter item i; its top margin must equal the item's start offset
     * minus 3 dp, within 2 px.
     */
    private static void assertAtTheirHours(TimelineView timeline) {
        int dp3 = FloUtils.dpToPx(timeline.getContext(), 3);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            long time = ((se.elvavia.android.interfaces.TimelineObject) timeline.getAdapter().getItem(i)).getTimestamp();
            View item = timeline.getChildAt(i);
            assertEquals(title(item), timeline.getVerticalOffset(time, -dp3), ((RelativeLayout.LayoutParams) item.getLayoutParams()).topMargin, 2);
        }
    }

    @Test
    public void droppingATodoOnTheTimelineGivesItTheTimeThere() {
        todo("t2", "Buy milk", null);
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);
        BucketView bucket = (BucketView) activity.findViewById(R.id.flo_bucket);
        bucket.getChildAt(0).performLongClick();

        int[] at = new int[2];
        timeline.getLocationOnScreen(at);
        long focus = timeline.getFocusTime();
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + timeline.getHeight() - 2);
        // Two moves 2 px above the timeline's bottom edge make it scroll down, which raises the
        // focus time.
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + timeline.getHeight() - 2);
        assertTrue("scrolls at the bottom edge", timeline.getFocusTime() > focus);
        // The drop lands three hour heights below the top, and the focus row is one hour below the
        // top, so due is focus + 2 h rounded to 15 minutes.
        long due = timeline.roundToNearest15Minutes(timeline.newCalendar(timeline.getFocusTime() + 2 * H));
        touch(activity, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 3 * timeline.getHourHeight());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, bucket.getChildCount());
        // The one-element array carries the due time out of the listener callback, and idling
        // delivers the callback before the assert.
        final long[] saved = new long[1];
        new Firebase(app.getString(R.string.firebase)).child("todos/t2").addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
            @Override
            public void onDataChange(com.firebase.client.DataSnapshot snapshot) {
                saved[0] = snapshot.getValue(Todo.class).getDue();
            }

            @Override
            public void onCancelled(com.firebase.client.FirebaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(due, saved[0]);
    }

    @Test
    public void droppingAMeetingMovesItInTheCalendar() throws Exception {
        long now = System.currentTimeMillis();
        long event = meeting("Lunch", now, now + H);
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);
        timeline.getChildAt(0).performLongClick();

        int[] at = new int[2];
        timeline.getLocationOnScreen(at);
        // Four hour heights below the top is focus + 3 h, rounded to 15 minutes.
        long start = timeline.roundToNearest15Minutes(timeline.newCalendar(timeline.getFocusTime() + 3 * H));
        touch(activity, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 4 * timeline.getHourHeight());

        Meeting moved = new MeetingFinder(app).getEventMeetingById(Long.toString(event));
        assertEquals(Long.valueOf(start), moved.getStart());
        // The move keeps the one-hour length, so the end is start + H.
        assertEquals(Long.valueOf(start + H), moved.getEnd());
    }

    private static void touch(FloActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both down time and event time are now, with metaState 0; the event goes through the
        // activity, where the drag is handled.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aLongPressOnEmptyTimeOpensTheCreateDialogThere() {
        FloActivity activity = start();
        TimelineView timeline = (TimelineView) activity.findViewById(R.id.flo_timeline);
        // The press is three hour heights down and 10 px from the right edge, a spot with no item.
        int y = 3 * timeline.getHourHeight();
        long down = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, timeline.getWidth() - 10, y, 0));
        // Holding for a second of idle time lets the long press fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        timeline.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, timeline.getWidth() - 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        CoreDialog dialog = (CoreDialog) activity.getSupportFragmentManager().findFragmentByTag(CoreDialog.TAG);
        android.support.v4.app.Fragment todo = dialog.getChildFragmentManager().findFragmentByTag(CoreDialog.TAB_TODO);
        // As with a drop, three hour heights down maps to focus + 2 h rounded to 15 minutes.
        long due = timeline.roundToNearest15Minutes(timeline.newCalendar(timeline.getFocusTime() + 2 * H));
        Bundle expected = TodoFragment.bundleFactory(due);
        for (String key : expected.keySet()) {
            assertEquals(key, expected.get(key), todo.getArguments().get(key));
        }
    }
}
