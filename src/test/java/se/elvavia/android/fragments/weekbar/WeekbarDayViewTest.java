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
        weekly.setStart(nine.getTimeInMillis());
        weekly.setRecurring(true);
        weekly.setDuration("P3600S");
        weekly.setColumnColur(Color.RED);
        WeekbarDayView day = new WeekbarDayView(RuntimeEnvironment.getApplication());
        day.setMeetings(Arrays.asList(weekly));
        day.layout(0, 0, 30, 600);
        Bitmap bitmap = Bitmap.createBitmap(30, 600, Bitmap.Config.ARGB_8888);
        day.draw(new Canvas(bitmap));

        // 600 px for 08:00-18:00: 09:00-10:00 is y 60-120
        assertEquals(Color.RED, bitmap.getPixel(15, 90));
        assertEquals(0, bitmap.getPixel(15, 150));
    }
}
