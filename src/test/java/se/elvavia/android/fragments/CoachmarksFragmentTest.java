/*
 * Drives the main activity to check the coachmark hints: the timeline hint shows at launch and the
 * create hint after one click on the switch. After two more clicks and an idle main looper the
 * hint text is gone and the seen flag is set. A second, freshly built activity then shows no hints
 * at all, so the flag outlives the first activity.
 */
package se.elvavia.android.fragments;

import android.os.Looper;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoachmarksFragmentTest {

    @Test
    public void theHintsShowOneByOneOnceOnly() {
        // The calendar provider is installed before the activity is built, since the activity may
        // read the calendar as it starts.
        CalendarProvider2.install();
        FloActivity activity = Robolectric.buildActivity(FloActivity.class).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.coachmarks_text);
        assertEquals(activity.getString(R.string.coachmark_timeline), text.getText().toString());

        activity.findViewById(R.id.coachmarks_switch).performClick();
        assertEquals(activity.getString(R.string.coachmark_create), text.getText().toString());
        // The two further clicks step past the remaining hints, so the coachmarks should close.
        activity.findViewById(R.id.coachmarks_switch).performClick();
        activity.findViewById(R.id.coachmarks_switch).performClick();
        // Idling the main looper lets work posted to the main thread run before the text view is
        // checked to be gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.findViewById(R.id.coachmarks_text));
        assertTrue(CoachmarksFragment.isSeen(activity));
        // A new activity built after the seen flag is set must skip the hints from the start.
        FloActivity again = Robolectric.buildActivity(FloActivity.class).setup().get();
        assertNull(again.findViewById(R.id.coachmarks_text));
    }
}
