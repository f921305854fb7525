/*
 * Draws a `WeekbarDayView` into a real bitmap, using native graphics, and checks pixel colours.
 * The view maps 08:00–18:00 onto its height, so with 600 px one minute is one pixel. The first
 * case draws a recurring meeting that has only a duration. The second lays out overlapping
 * meetings side by side, clips one that starts before 08:00, and draws identical and later
 * meetings.
 */
package se.elvavia.android.fragments.weekbar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;

import se.elvavia.android.models.Meeting;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class WeekbarDayViewTest {

    /** A recurring meeting has a duration and no end: drawing the day threw on its end. */
    @Test
    public void drawsARecurringMeetingForItsDuration() {
        Calendar nine = Calendar.getInstance();
        nine.set(Calendar.HOUR_OF_DAY, 9);
        nine.set(Calendar.MINUTE, 0);
        Meeting weekly = new Meeting();
        // The start is 09:00 today.
        weekly.setStart(nine.getTimeInMillis());
        weekly.setRecurring(true);
        // A recurring meeting has only a duration, "P3600S" (one hour), and no end. The drawn
        // height must come from the duration.
        weekly.setDuration("P3600S");
        weekly.setColumnColur(Color.RED);
        WeekbarDayView day = new WeekbarDayView(RuntimeEnvironment.getApplication());
        day.setMeetings(Arrays.asList(weekly));
        day.layout(0, 0, 30, 600);
        Bitmap bitmap = Bitmap.createBitmap(30, 600, Bitmap.Config.ARGB_8888);
        day.draw(new Canvas(bitmap));

        // 600 px for 08:00-18:00: 09:00-10:00 is y 60-120
        assertEquals(Color.RED, bitmap.getPixel(15, 90));
        // y 150 is 10:30, past the hour, so nothing was drawn there.
        assertEquals(0, bitmap.getPixel(15, 150));
    }

    /**
     * Builds a meeting from minute offsets relative to 08:00 today. For example, `at(120, 150, …)`
     * runs 10:00–10:30, which is y 120–150.
     */
    private static Meeting at(int fromMinute, int toMinute, int color) {
        Calendar eight = Calendar.getInstance();
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        Meeting meeting = new Meeting();
        meeting.setStart(eight.getTimeInMillis() + fromMinute * 60000L);
        meeting.setEnd(eight.getTimeInMillis() + toMinute * 60000L);
        meeting.setColumnColur(color);
        return meeting;
    }

    /**
     * A meeting from before 08:00 kept its whole length; one enclosing another, and one after a
     * full group, were not seen to overlap or were dropped; one overlapping two groups joined both.
     */
    @Test
    public void drawsEachMeetingOnceBesideThoseItOverlaps() {
        // Opaque black plus a small number gives each meeting its own colour, so a pixel shows
        // which meeting drew it.
        int c = 0xFF000000;
        WeekbarDayView day = new WeekbarDayView(RuntimeEnvironment.getApplication());
        // This list holds: one meeting from 07:00–08:30; a 10:00–10:30 meeting inside 09:45–11:00;
        // 12:00–13:00 and 13:30–14:30 linked by 12:30–14:00; three identical 15:00–16:00 meetings;
        // and one from 17:00–17:30.
        day.setMeetings(Arrays.asList(at(-60, 30, c + 1), at(120, 150, c + 2), at(105, 180, c + 3),
                at(240, 300, c + 4), at(330, 390, c + 5), at(270, 360, c + 6),
                at(420, 480, c + 7), at(420, 480, c + 7), at(420, 480, c + 7), at(540, 570, c + 8)));
        day.layout(0, 0, 120, 600);
        Bitmap bitmap = Bitmap.createBitmap(120, 600, Bitmap.Config.ARGB_8888);
        day.draw(new Canvas(bitmap));

        // 600 px for 08:00-18:00, 1 px a minute
        assertEquals(c + 1, bitmap.getPixel(60, 15));
        assertEquals(0, bitmap.getPixel(60, 60));
        // At y 135 (10:15) the enclosed meeting takes the left half and the enclosing one the
        // right half.
        assertEquals(c + 2, bitmap.getPixel(30, 135));
        assertEquals(c + 3, bitmap.getPixel(90, 135));
        assertEquals(c + 6, bitmap.getPixel(90, 285));
        assertEquals(c + 5, bitmap.getPixel(90, 375));
        // The 17:00 meeting after the full group of three is still drawn, at the centre column.
        assertEquals(c + 8, bitmap.getPixel(60, 555));
    }
}
