package se.elvavia.android.activities;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import se.elvavia.android.R;
import se.elvavia.android.adapters.EmailsListAdapter;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.helpers.mail.EmailAccount;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.host.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.elvavia.android.host.Tasks.waitFor;

/**
 * The mail list on the main screen, with an IMAP account connected to a server holding a dozen mails.
 */
@RunWith(RobolectricTestRunner.class)
public class FloActivityEmailTest {
    private MailServer server;
    private ActivityController<FloActivity> controller;
    private FloActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MailServer().withSampleMails();
        EmailSettings.save(RuntimeEnvironment.getApplication(), "imap", MailServer.USER, MailServer.PASSWORD,
                new EmailAccount("imap", "127.0.0.1", "", server.imapPort(), "NONE", "PLAIN"),
                new EmailAccount("smtp", "127.0.0.1", "", server.smtpPort(), "NONE", "PLAIN"),
                "INBOX", "Sent", "Trash");
        EmailSettings.connect(RuntimeEnvironment.getApplication(), "imap");
        CalendarProvider2.install();
        controller = Robolectric.buildActivity(FloActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    @Test
    public void mailItemShowsTheInboxNewestFirst() throws Exception {
        RecyclerView emails = (RecyclerView) activity.findViewById(R.id.flo_emails);
        assertEquals(View.GONE, emails.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_mail);
        assertEquals(View.VISIBLE, emails.getVisibility());

        final EmailsListAdapter adapter = (EmailsListAdapter) emails.getAdapter();
        waitFor(() -> adapter.getItemCount() == 12);
        assertEquals("Mail 12", adapter.getItem(0).getSubject());
    }

    @Test
    public void mailDroppedOnTheBucketOpensATodoWithItsText() throws Exception {
        EmailBinding mail5 = inbox().getItem(7);
        // the empty bucket fills its column, so a drop anywhere on the column reaches it
        View bucket = activity.findViewById(R.id.flo_bucket);
        assertTrue(bucket.getHeight() > 0);
        assertEquals(((View) bucket.getParent()).getHeight(), bucket.getHeight());
        dropOn(R.id.flo_bucket, mail5, 0);
        waitFor(() -> dialog() != null && dialog().getDialog() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mail 5", text(R.id.fragment_todo_title));
        assertEquals("The plan is attached.", text(R.id.fragment_todo_note));
    }

    @Test
    public void mailDroppedOnTheTimelineOpensAMeeting() throws Exception {
        EmailBinding mail8 = inbox().getItem(4);
        dropOn(R.id.flo_timeline, mail8, 100);
        waitFor(() -> dialog() != null && dialog().getDialog() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mail 8", text(R.id.fragment_meeting_title));
        assertTrue(text(R.id.fragment_meeting_note).contains("Meet at ten."));
    }

    @Test
    public void aPlainMailKeepsItsLinesInTheNote() throws Exception {
        dropOn(R.id.flo_timeline, inbox().getItem(0), 100);
        waitFor(() -> dialog() != null && dialog().getDialog() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Body of mail 12.\nSecond line.", text(R.id.fragment_meeting_note));
    }

    private EmailsListAdapter inbox() throws Exception {
        final EmailsListAdapter adapter = (EmailsListAdapter) ((RecyclerView) activity.findViewById(R.id.flo_emails)).getAdapter();
        waitFor(() -> adapter.getItemCount() == 12);
        return adapter;
    }

    /**
     * What the system does when a mail dragged from the list is let go over a view: it hands the
     * drop to the view's drag listener (View.dispatchDragEvent does not reach it under Robolectric).
     */
    private void dropOn(int viewId, EmailBinding mail, float y) {
        View target = activity.findViewById(viewId);
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
        assertTrue(listener.onDrag(target, DragEvent.obtain(DragEvent.ACTION_DROP, 10, y, 0, 0, 0, mail, null, null, null, null, true)));
    }

    private DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CoreDialog.TAG);
    }

    private String text(int id) {
        return ((TextView) dialog().getDialog().findViewById(id)).getText().toString();
    }
}
