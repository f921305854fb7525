package se.elvavia.android.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import se.elvavia.android.R;
import se.elvavia.android.fragments.MeetingFragment;
import se.elvavia.android.fragments.TodoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Opening the create dialog and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class CoreDialogTest {

    private CreateDialogDriver user;

    @Before
    public void setUp() {
        // A new driver for each test resets the providers and cloud data and builds a fresh
        // activity.
        user = new CreateDialogDriver();
    }

    /**
     * Shows the dialog under CoreDialog.TAG with arguments for both forms at nine o'clock, then
     * runs the main looper so the views exist; dialog() finds it by the same tag.
     */
    private void open(CoreDialog dialog, String tab) {
        CoreDialog.withArguments(dialog, tab, MeetingFragment.bundleFactory(user.nine), TodoFragment.bundleFactory(user.nine))
                .show(user.activity.getSupportFragmentManager(), CoreDialog.TAG);
        user.idle();
    }

    @Test
    public void theCreateButtonOpensTheMeetingTabAtTheFocusTime() {
        // The create button takes its start from this focus time, so the form must show today's
        // date and 09:00.
        user.activity.focusTimestamp = user.nine;
        user.click(R.id.flo_create);

        assertTrue(user.form() instanceof MeetingFragment);
        assertEquals(new SimpleDateFormat("EEE d MMM", Locale.UK).format(user.nine),
                ((TextView) user.view(R.id.fragment_meeting_startdate)).getText().toString());
        assertEquals("09:00", ((TextView) user.view(R.id.fragment_meeting_starttime)).getText().toString());
    }

    @Test
    public void moreShowsTheExtraFieldsAndCancelCloses() {
        open(new CoreDialog(), CoreDialog.TAB_MEETING);
        Button moreLess = (Button) user.view(R.id.dialog_core_moreless);
        assertEquals("More", moreLess.getText().toString());

        user.click(R.id.dialog_core_moreless);
        assertEquals("Less", moreLess.getText().toString());
        assertEquals(View.VISIBLE, user.view(R.id.fragment_meeting_more_container).getVisibility());
        user.click(R.id.dialog_core_moreless);
        assertEquals("More", moreLess.getText().toString());

        user.click(R.id.dialog_core_cancel);
        // Cancel removes the fragment, so the lookup by tag finds nothing.
        assertNull(user.dialog());
    }

    @Test
    public void theOtherDialogSavesThroughItsOwnListenersAndStaysOpenOnAFailedCheck() {
        open(new FloCreateMeetingTodoDialogFragment(), CoreDialog.TAB_TODO);
        user.click(R.id.dialog_core_save);
        // Saving without a title shows the title_required toast and leaves the dialog attached.
        assertEquals(user.app.getString(R.string.title_required), ShadowToast.getTextOfLatestToast());
        assertNotNull(user.dialog());

        user.click(R.id.dialog_core_moreless);
        assertEquals(View.VISIBLE, user.view(R.id.fragment_todo_more_container).getVisibility());
        user.type(R.id.fragment_todo_title, "Call the bank");
        user.click(R.id.dialog_core_save);
        assertNull(user.dialog());
        assertTrue(user.cloud("todos").exists());
    }

    @Test
    public void aPickerResultReachesTheTabShowing() {
        open(new CoreDialog(), CoreDialog.TAB_TODO);
        user.click(R.id.fragment_todo_assignedicon);
        // pickContact checks the picker was started with this request code, then answers it as
        // cancelled because the address is null; the manual assignee container must still show.
        user.pickContact(1712, null);

        assertEquals(View.VISIBLE, user.view(R.id.fragment_todo_assigned_manual_container).getVisibility());
    }
}
