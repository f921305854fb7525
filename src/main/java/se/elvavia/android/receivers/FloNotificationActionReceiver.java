package se.elvavia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import se.elvavia.android.R;
import se.elvavia.android.helpers.FirebaseHelper;
import se.elvavia.android.helpers.MeetingHelper;
import se.elvavia.android.models.Meeting;

public class FloNotificationActionReceiver extends BroadcastReceiver{

    private static final String TAG = FloNotificationActionReceiver.class.getSimpleName();

    public static final String ACTION_MEETING_ACCEPTED = "se.elvavia.actions.ACTION_MEETING_ACCEPTED";
    public static final String ACTION_MEETING_DECLINED = "se.elvavia.actions.ACTION_MEETING_DECLINED";

    public static final String ACTION_TODO_ACCEPTED = "se.elvavia.actions.ACTION_TODO_ACCEPTED";
    public static final String ACTION_TODO_DECLINED = "se.elvavia.actions.ACTION_TODO_DECLINED";

    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_INBOX_ID = "inboxId";

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();

        // The Android context has to be given to Firebase before any Firebase reference below is
        // built.
        Firebase.setAndroidContext(context);

        final String target = intent.getStringExtra(EXTRA_TARGET);

        final String inboxId = intent.getStringExtra(EXTRA_INBOX_ID);

        // The intent must carry an action, since each comparison calls equals on it.
        if (action.equals(ACTION_TODO_DECLINED)) {
            FirebaseHelper.TodoHelper.declineTodoAssignment(context, target);
        }

        else if (action.equals(ACTION_TODO_ACCEPTED)) {
            FirebaseHelper.TodoHelper.acceptTodoAssignment(context, target);
        }

        else if (action.equals(ACTION_MEETING_ACCEPTED)) {

            // A one-shot read, so the listener fires at most once and is not left attached.
            Firebase fb = new Firebase(context.getString(R.string.firebase)).child("meetings").child(target);
            fb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The accept is sent before the null check, so it goes out even when the
                    // meeting no longer exists.
                    FirebaseHelper.MeetingHelper.acceptMeetingInvite(context, target);

                    Meeting meeting = dataSnapshot.getValue(Meeting.class);
                    if (meeting == null) {
                        return; // a deleted meeting: there is nothing to copy
                    }

                    // The meeting's fields become ContentValues, which CreateMeetingTask receives
                    // through execute.
                    ContentValues values = meeting.getContentValues();

                    MeetingHelper.CreateMeetingTask task = new MeetingHelper.CreateMeetingTask(context, null, dataSnapshot.getKey(), null); // getKey() of a mapped Meeting is always null (@JsonIgnore)

                    task.execute(values);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }
        else if (action.equals(ACTION_MEETING_DECLINED)) {

            // The snapshot is not used here; the read only delays the decline until the server has
            // answered.
            Firebase fb = new Firebase(context.getString(R.string.firebase)).child("meetings").child(target);
            fb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    FirebaseHelper.MeetingHelper.declineMeetingInvite(context, target);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }

        // This runs right away for any action, even an unknown one, so the inbox item is gone
        // before the meeting reads answer.
        FirebaseHelper.InboxHelper.removeInboxItem(context, inboxId);
    }
}
