package se.elvavia.android.timelinev2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.adapters.TimelineAdapter;
import se.elvavia.android.interfaces.TimelineListener;
import se.elvavia.android.interfaces.TimelineObject;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimelineViewTest {
    private static final long H = 3600000L;
    private final TimeZone mZone = TimeZone.getDefault();
    /**
     * Callbacks received by the proxy listener, such as "timelineLongPressLeft[<millis>]".
     */
    private final List<String> mCalls = new ArrayList<>();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Laying the view out before setting the adapter gives it its size, so hour heights and
     * children can be computed when the items arrive.
     */
    private TimelineView timeline(TimelineObject... items) {
        TimelineView timeline = new TimelineView(RuntimeEnvironment.getApplication());
        timeline.layout(0, 0, 1000, 1200);
        timeline.setAdapter(new TimelineAdapter(timeline.getContext(), new ArrayList<>(Arrays.asList(items))));
        timeline.addListener((TimelineListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TimelineListener.class}, (proxy, method, args) -> {
                    // equals is answered by identity; every other call on the proxy, listener
                    // methods included, is recorded and returns null.
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        return timeline;
    }

    /**
     * Builds a meeting with only a title, start and end; ColumnLayouterTest uses it too.
     */
    static Meeting meeting(String title, long start, long end) {
        Meeting meeting = new Meeting();
        meeting.setTitle(title);
        meeting.setStart(start);
        meeting.setEnd(end);
        return meeting;
    }

    private static String title(TimelineView timeline, int child) {
        return ((TextView) timeline.getChildAt(child).findViewById(R.id.element_meeting_title)).getText().toString();
    }

    @Test
    public void longPressOnEmptyTimeGivesTheRoundedTimeAndTheSide() {
        TimelineView timeline = timeline();
        // Three hour heights below the top; since the focus row sits one hour below the top, this
        // point lies two hours after the focus time.
        int y = timeline.getHourHeight() * 3;
        long down = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Idles past the long-press timeout before the up event, so the press counts as long.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        timeline.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));

        // The expected time is focus plus two hours, rounded to the nearest 15 minutes; x = 100 of
        // 1000 is on the left side.
        long expected = timeline.roundToNearest15Minutes(timeline.newCalendar(timeline.getFocusTime() + 2 * H));
        assertTrue(mCalls.toString(), mCalls.contains("timelineLongPressLeft[" + expected + "]"));
    }

    @Test
    public void scrollingToATimePutsItAtTheTop() {
        TimelineView timeline = timeline();
        // 30 hours ahead always lands on a later calendar day, so the focus day must change.
        long target = System.currentTimeMillis() + 30 * H;
        timeline.scrollToTimestamp(target, false, false);
        // computeScroll is called once to apply the scroll before the focus time is read.
        timeline.computeScroll();
        // the focus row is one hour below the top
        assertEquals(target + H, timeline.getFocusTime(), 2 * 60000);
        assertTrue(mCalls.toString(), mCalls.toString().contains("timelineFocusDayChanged"));
    }

    @Test
    public void twelveHourModeFitsTwelveHoursAndIsKept() {
        TimelineView timeline = timeline();
        // Twelve-hour mode fits 12 hours into the 1200-pixel height: 1200 / 12 = 100 pixels per
        // hour, and the value is also stored for the device.
        timeline.toggleTwelveHourMode(true);
        assertEquals(100, timeline.getHourHeight());
        assertEquals(100, FloUtils.Device.getTimelineHourLength(timeline.getContext()));
        timeline.toggleTwelveHourMode(false);
        // Leaving twelve-hour mode restores the hour height from the dimension resource and stores
        // that too.
        int normal = timeline.getResources().getDimensionPixelSize(R.dimen.hour_height_in_timeline);
        assertEquals(normal, timeline.getHourHeight());
        assertEquals(normal, FloUtils.Device.getTimelineHourLength(timeline.getContext()));
    }

    /** notifyItemChanged removed the item's view without adding it back, and rebound another view. */
    @Test
    public void aChangedItemIsRedrawnInItsPlace() {
        long now = System.currentTimeMillis();
        Meeting second = meeting("Second", now + 2 * H, now + 3 * H);
        TimelineView timeline = timeline(meeting("First", now, now + H), second);
        second.setTitle("Second, moved");
        // Only item 1 is changed; the view count must stay at 2, with each title in its own
        // position.
        timeline.notifyItemChanged(1);
        assertEquals(2, timeline.getChildCount());
        assertEquals("First", title(timeline, 0));
        assertEquals("Second, moved", title(timeline, 1));
    }

    /** A todo with no due time threw when the timeline asked where it sits. */
    @Test
    public void aTodoWithoutADueTimeIsLaidOutWithTheMeetings() {
        long now = System.currentTimeMillis();
        TimelineView timeline = timeline(meeting("First", now, now + H), new Todo());
        assertEquals(2, timeline.getChildCount());
        assertEquals("First", title(timeline, 0));
    }

    /** A meeting that is not recurring and has no end ends at its start: laying it out threw. */
    @Test
    public void aMeetingWithoutAnEndIsLaidOutBesideThoseItOverlaps() {
        long now = System.currentTimeMillis();
        // The end is first set and then cleared, so the meeting has a start one hour from now and
        // no end.
        Meeting open = meeting("Open", now + H, now);
        open.setEnd(null);
        TimelineView timeline = timeline(meeting("Long", now, now + 3 * H), open);
        assertEquals(2, timeline.getChildCount());
        // Treated as ending at its start, Open still overlaps Long, which runs for three hours
        // from now, so it takes the right half.
        assertEquals(0.5f, open.Left, 0.001);
    }

    /** In 24-hour mode the time at the now line was drawn in the 12-hour form ("3:45" beside "15"). */
    @Test
    public void theNowLabelFollowsThe24HourSetting() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The hour offset that makes local time 15:xx: for UTC hour 20, (15 - 20) % 24 is -5, and
        // after +24 and %24 it is 19, which becomes 19 - 24 = -5, so GMT-5; for UTC hour 10 it is
        // GMT+5.
        int shift = ((15 - utcHour) % 24 + 24) % 24;
        // Offsets above 12 are turned negative, keeping the zone between GMT-11 and GMT+12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", shift > 12 ? shift - 24 : shift)));
        // The 24-hour flag is a static field on FloActivity, read when the label is drawn.
        FloActivity.IS_24_HOUR_FORMAT = true;
        TimelineView timeline = timeline();
        final List<String> texts = new ArrayList<>();
        // A Canvas subclass that records every string passed to drawText instead of drawing it.
        timeline.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        Date now = new Date();
        // At 15:xx the 24-hour form starts with 15 and the 12-hour form with 3, so exactly one of
        // the two should appear among the drawn texts.
        assertTrue(texts.toString(), texts.contains(new SimpleDateFormat("HH:mm").format(now)));
        assertFalse(texts.toString(), texts.contains(new SimpleDateFormat("h:mm").format(now)));
    }
}
