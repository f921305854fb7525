package se.elvavia.android.fragments;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.dialogs.CreateDialogDriver;
import se.elvavia.android.models.Todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Creating a todo in the Todo tab of the create dialog. */
@RunWith(RobolectricTestRunner.class)
public class TodoFragmentTest {

    private CreateDialogDriver user;

    @Before
    public void setUp() {
        user = new CreateDialogDriver();
        // Setting the focus time before the create button is clicked makes the dialog's default
        // due day and time `nine`.
        user.activity.focusTimestamp = user.nine;
        user.click(R.id.flo_create);
        user.tab(CoreDialog.TAB_TODO);
    }

    @Test
    public void aFavouriteTodoWithAnAssigneeAndADueTimeLandsInTheCloud() {
        user.type(R.id.fragment_todo_title, "Send the report");
        user.click(R.id.fragment_todo_duetime);
        // The picker is set to 14:30, which is 5 h 30 min after 09:00.
        user.confirm(TimePickerDialog.class, d -> d.updateTime(14, 30));
        user.click(R.id.fragment_todo_favorite);
        user.click(R.id.fragment_todo_assigned);
        user.pickContact(1712, "ada@example.com");
        user.click(R.id.dialog_core_moreless);
        user.click(R.id.fragment_todo_reminder_clickarea);
        user.choose(3);
        user.type(R.id.fragment_todo_note, "The Q4 figures");
        user.click(R.id.dialog_core_save);

        assertNull("the dialog closed", user.dialog());
        assertTrue("the timeline shows it", user.onTimeline("Send the report"));
        String mine = "users/" + CreateDialogDriver.UID;
        Map<?, ?> todos = (Map<?, ?>) user.cloud(mine + "/todos").getValue();
        assertEquals(1, todos.size());
        Object key = todos.keySet().iterator().next();
        assertEquals(true, todos.get(key));
        assertEquals("true", user.cloud(mine + "/favourite_todos/" + key).getValue());
        Todo todo = user.cloud("todos/" + key).getValue(Todo.class);
        assertEquals("Send the report", todo.getTitle());
        // 14:30 is `nine` + (5·60 + 30) min = 330 min = 19,800,000 ms.
        assertEquals(Long.valueOf(user.nine + (5 * 60 + 30) * 60000), todo.getDue());
        assertEquals("The Q4 figures", todo.getNote());
        assertEquals(60, todo.getReminder());
        assertEquals(CreateDialogDriver.UID, todo.getOwner());
        assertEquals("ada@example.com", todo.getAssignedto());
        assertEquals("Ada Lovelace", todo.getAssignedto_participant().get("name"));
        // The avatar holds the initials of the contact's first and last names, here "AL".
        assertEquals("AL", todo.getAssignedto_participant().get("avatar"));
        assertEquals("+46 70 1", todo.getAssignedto_participant().get("phone"));
        assertNotNull(todo.getOwner_participant());
    }

    @Test
    public void aFavouriteTodoShowsItsStarWhenTheTodosLoadAgain() {
        user.type(R.id.fragment_todo_title, "Water the plants");
        user.click(R.id.fragment_todo_favorite);
        user.click(R.id.dialog_core_save);

        // the main screen anew (a restart, or the user's other phone): the todos are read from the cloud
        user.activity = Robolectric.buildActivity(FloActivity.class).setup().visible().get();
        user.idle();
        assertEquals(View.VISIBLE, user.timelineRow("Water the plants").findViewById(R.id.element_todo_star).getVisibility());
    }

    @Test
    public void anEmptyTitleShowsItsToastAndKeepsTheDialog() {
        user.type(R.id.fragment_todo_note, "No title yet");
        user.click(R.id.dialog_core_save);

        assertEquals(user.app.getString(R.string.title_required), ShadowToast.getTextOfLatestToast());
        assertNotNull(user.dialog());
        assertNull(user.cloud("todos").getValue());
    }

    /** A one-letter name and an address whose local part ends in a dot threw making the initials. */
    @Test
    public void aOneLetterNameOrAnAddressEndingInADotStillGivesAnAssignee() {
        ContactsProvider2.add(user.app, "Q", "q@example.com", null, null);
        user.type(R.id.fragment_todo_title, "Call Q");
        user.click(R.id.fragment_todo_assigned);
        user.pickContact(1712, "q@example.com");
        // A one-letter contact is shown under its name "Q" without failing on the initials.
        assertEquals("Q", ((TextView) user.view(R.id.attendee_txt)).getText().toString());
        user.type(R.id.fragment_todo_assigned_manual, "ann.@example.com");
        user.click(R.id.fragment_todo_assigned_manual_add);
        user.click(R.id.dialog_core_save);

        Map<?, ?> todos = (Map<?, ?>) user.cloud("todos").getValue();
        assertEquals("ann.@example.com", ((Map<?, ?>) todos.values().iterator().next()).get("assignedto"));
    }
}
