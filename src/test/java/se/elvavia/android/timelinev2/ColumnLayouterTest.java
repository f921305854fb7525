/*
 * Checks how the column layouter assigns each meeting its Left and Right fractions of the timeline
 * width: meetings that overlap share equal columns, and a meeting widens into columns to its right
 * that nothing it overlaps is using. The meetings are built with TimelineViewTest.meeting and
 * passed through a TimelineAdapter.
 */
package se.elvavia.android.timelinev2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import se.elvavia.android.adapters.TimelineAdapter;
import se.elvavia.android.interfaces.TimelineObject;
import se.elvavia.android.models.Meeting;

import static org.junit.Assert.assertEquals;
import static se.elvavia.android.timelinev2.TimelineViewTest.meeting;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColumnLayouterTest {
    private static final long H = 3600000L;

    /** A meeting was checked against the columns from the first one on, so none ever widened. */
    @Test
    public void aMeetingWidensIntoFreeColumnsToItsRight() {
        // A, B and C all run at 9, giving three columns of width 1/3: A takes column 0, B column 1
        // and C column 2; A and B cannot widen because a neighbour overlaps them.
        Meeting a = meeting("A", 9 * H, 12 * H);
        Meeting b = meeting("B", 9 * H, 10 * H);
        Meeting c = meeting("C", 9 * H, 9 * H + H / 2);
        // D starts at 10, when B has ended and C ended at 9:30, so it takes column 1 and, with
        // column 2 free from 10 to 11, widens to the right edge.
        Meeting d = meeting("D", 10 * H, 11 * H);
        Meeting e = meeting("E", 13 * H, 14 * H);
        new ColumnLayouter(RuntimeEnvironment.getApplication()).LayoutEvents(new TimelineAdapter(
                RuntimeEnvironment.getApplication(), new ArrayList<TimelineObject>(Arrays.asList(a, b, c, d, e))));

        assertEquals(0f, a.Left, 0.001);
        assertEquals(1 / 3f, a.Right, 0.001);
        assertEquals(1 / 3f, b.Left, 0.001);
        assertEquals(2 / 3f, b.Right, 0.001);
        assertEquals(2 / 3f, c.Left, 0.001);
        assertEquals(1f, c.Right, 0.001);
        assertEquals(1 / 3f, d.Left, 0.001);
        assertEquals(1f, d.Right, 0.001);
        // a meeting that overlaps none takes the whole column
        assertEquals(0f, e.Left, 0.001);
        assertEquals(1f, e.Right, 0.001);
    }
}
