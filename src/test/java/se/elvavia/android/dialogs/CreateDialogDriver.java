package se.elvavia.android.dialogs;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.media.MediaProvider;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseStandIn;
import com.firebase.client.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the create dialog as a signed-in user would, for the tests of the dialog and its forms:
 * the device's calendar and contacts, the cloud database, the main screen, taps, typing, the
 * pickers and list dialogs. Background tasks run at once.
 */
public class CreateDialogDriver {
    public static final String UID = "u1";

    public final Application app = RuntimeEnvironment.getApplication();
    /** Nine o'clock today, the day the main screen shows. */
    public final long nine;
    public FloActivity activity;

    public CreateDialogDriver() {
        CalendarProvider2.install();
        ContactsProvider2.install();
        MediaProvider.install();
        FirebaseStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle session = new Bundle();
        session.putString("firebase_uid", UID);
        FloUtils.Firebase.storeData(app, session);
        ContactsProvider2.add(app, "Ada Lovelace", "ada@example.com", "+46 70 1", null);
        Map<String, Object> user = new HashMap<>();
        user.put("email", "me@example.com");
        user.put("firstname", "Grace");
        user.put("surname", "Hopper");
        user.put("verified", true);
        new Firebase(app.getString(R.string.firebase)).child("users").child(UID).setValue(user);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        nine = today.getTimeInMillis();
        activity = Robolectric.buildActivity(FloActivity.class).setup().visible().get();
        idle();
    }

    /** Whether the main screen's timeline shows a meeting or todo of this title. */
    public boolean onTimeline(String title) {
        return timelineRow(title) != null;
    }

    /** The main screen's timeline row of the meeting or todo of this title, or null. */
    public View timelineRow(String title) {
        ViewGroup timeline = (ViewGroup) activity.findViewById(R.id.flo_timeline);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            for (int id : new int[]{R.id.element_meeting_title, R.id.element_todo_title}) {
                TextView text = (TextView) timeline.getChildAt(i).findViewById(id);
                if (text != null && title.contentEquals(text.getText())) {
                    return timeline.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Turns to this tab of the dialog (Robolectric's TabHost has no tab views to tap). */
    public void tab(String tag) {
        dialog().tabHost.setCurrentTabByTag(tag);
        idle();
    }

    public CoreDialog dialog() {
        return (CoreDialog) activity.getSupportFragmentManager().findFragmentByTag(CoreDialog.TAG);
    }

    /** The form of the tab showing. */
    public Fragment form() {
        return dialog().getChildFragmentManager().findFragmentByTag(dialog().tabHost.getCurrentTabTag());
    }

    public View view(int id) {
        View v = dialog() != null ? dialog().getView().findViewById(id) : null;
        return v != null ? v : activity.findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    /** Taps this suggestion in the drop-down of the text field. */
    public void tapSuggestion(AutoCompleteTextView field, int position) throws ReflectiveOperationException {
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        // Lets a frame lay the list out, so the tapped row is there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ListPopupWindow) popup.get(field)).performItemClick(position);
        idle();
    }

    /** Picks this item in the list dialog showing (reminder, repeat). */
    public void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Presses OK on the date or time dialog showing, after the given change. */
    public <T extends android.app.AlertDialog> void confirm(Class<T> type, Change<T> change) {
        T d = type.cast(ShadowDialog.getLatestDialog());
        change.apply(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public interface Change<T> {
        void apply(T dialog);
    }

    /** Answers the contact picker the form started: the user picks this address, or cancels (null). */
    public void pickContact(int requestCode, String email) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started.requestCode != requestCode) {
            throw new AssertionError("picker started with " + started.requestCode);
        }
        shadowOf(activity).receiveResult(started.intent,
                email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                email == null ? null : ContactsProvider2.pick(app, started.intent, email));
        idle();
    }

    /** The cloud database's value at this path. */
    public DataSnapshot cloud(String path) {
        final DataSnapshot[] value = {null};
        new Firebase(app.getString(R.string.firebase)).child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot;
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                    }
                });
        idle();
        return value[0];
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the main thread until the condition holds (other threads post there). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
