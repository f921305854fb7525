package se.elvavia.android.adapters;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import se.elvavia.android.R;
import se.elvavia.android.interfaces.TimelineObject;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineAdapterTest {
    private final FrameLayout mParent = new FrameLayout(RuntimeEnvironment.getApplication());

    private static Todo assigned() {
        Todo todo = new Todo();
        todo.setTitle("Call Anna");
        Map<String, Object> assignee = new HashMap<>();
        assignee.put("email", "Anna@Flo.se ");
        assignee.put("avatar", "an");
        todo.setAssignedto_participant(assignee);
        return todo;
    }

    /** The participant map holds Objects: its e-mail and initials are read as Strings. */
    @Test
    public void rowsShowTheirItemAndTheAssigneesInitials() {
        Meeting meeting = new Meeting();
        meeting.setTitle("Review");
        meeting.setLocation("Room 1");
        TimelineAdapter adapter = new TimelineAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<TimelineObject>(Arrays.asList(meeting, assigned())));

        View meetingRow = adapter.getView(0, null, mParent);
        assertEquals("Review", ((TextView) meetingRow.findViewById(R.id.element_meeting_title)).getText().toString());
        assertEquals("Room 1", ((TextView) meetingRow.findViewById(R.id.element_meeting_location)).getText().toString());
        View todoRow = adapter.getView(1, null, mParent);
        assertEquals("Call Anna", ((TextView) todoRow.findViewById(R.id.element_todo_title)).getText().toString());
        assertEquals("AN", ((TextView) todoRow.findViewById(R.id.element_todo_assignedto_name)).getText().toString());

        View bucketRow = new BucketAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(assigned())).getView(0, null, mParent);
        assertEquals("AN", ((TextView) bucketRow.findViewById(R.id.element_todo_assignedto_name)).getText().toString());
    }

    /** The meeting row's ellipsis was looked up by the notification icon's id. */
    @Test
    public void theMeetingRowsEllipsisIsItsOwnView() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.element_meeting, mParent, false);
        // The holder is built straight from the inflated layout, with no adapter involved.
        MeetingAdapter.ViewHolder holder = new MeetingAdapter.ViewHolder(row);
        assertEquals(R.id.element_meeting_ellipsis, holder.ellipsis.getId());
        assertEquals(R.id.element_meeting_notification, holder.notification.getId());
    }

    /** Rows share their background's state unless it is mutated: each took the last row's colour. */
    @Test
    public void eachMeetingRowHasItsCalendarsColour() {
        Meeting red = new Meeting();
        // The colours are opaque ARGB values. The blue row is bound after the red one, so a
        // background state shared between rows would turn the red row blue.
        red.setColumnColur(0xFFFF0000);
        Meeting blue = new Meeting();
        blue.setColumnColur(0xFF0000FF);
        TimelineAdapter adapter = new TimelineAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<TimelineObject>(Arrays.asList(red, blue)));
        View redRow = adapter.getView(0, null, mParent);
        adapter.getView(1, null, mParent);
        // getView keeps each row's holder as its tag. The holder's shape must still carry the red
        // set for row 0.
        MeetingAdapter.ViewHolder holder = (MeetingAdapter.ViewHolder) redRow.getTag();
        assertEquals(0xFFFF0000, holder.shape.getColor().getDefaultColor());
    }

    /** A recycled row's photo, still loading for its last assignee, came over the next one's icon. */
    @Test
    public void aRecycledRowKeepsTheIconOfAnAssigneeWithoutAPhoto() throws Exception {
        ContactsProvider2.install();
        ContactsProvider2.add(RuntimeEnvironment.getApplication(), "Bo", "bo@flo.se", null,
                "file://" + new File("src/main/res/drawable/ic_flo_logo_tiny_dark.png").getAbsolutePath());
        Todo withPhoto = assigned();
        withPhoto.getAssignedto_participant().put("email", "bo@flo.se");
        TimelineAdapter adapter = new TimelineAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<TimelineObject>(Arrays.asList(withPhoto, assigned())));
        // The row is bound first for the assignee with a photo, then reused for the one without.
        // Its icon is captured before any load can finish.
        View row = adapter.getView(0, null, mParent);
        adapter.getView(1, row, mParent);
        ImageView avatar = (ImageView) row.findViewById(R.id.element_todo_assignedto_avatar);
        Drawable icon = avatar.getDrawable();

        // another row's load of the same photo tells when it has come (a second at least)
        final ImageView loaded = (ImageView) adapter.getView(0, null, mParent).findViewById(R.id.element_todo_assignedto_avatar);
        // The loop stops after at most 1000 rounds of 100 ms looper time. The 20 ms sleeps give
        // background loading threads real time to deliver the photo.
        for (int i = 0; i < 10 || loaded.getDrawable() == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(loaded.getDrawable());
        // The reused row must still show the same drawable object, not the photo that arrived
        // late.
        assertSame(icon, avatar.getDrawable());
    }
}
