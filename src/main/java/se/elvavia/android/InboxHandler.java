package se.elvavia.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.database.TodoNotification;
import se.elvavia.android.interfaces.FloObject;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Message;
import se.elvavia.android.models.Todo;

public class InboxHandler {
    private static final String TAG = InboxHandler.class.getSimpleName();

    public static final String GROUP_NAME = "flo";
    private static final int LIST_NOTIFICATION_ID = -1;
    private static final int DEFAULT_NOTIFICATION = 1;
    private static final int MAX_INBOX_LINES = 5;

    public final static String ACTION_NOTIFIED_TODO = "se.elvavia.android.actions.NOTIFIED_TODO";
    public final static String EXTRA_NOTIFIED_TARGET = "se.elvavia.android.extras.NOTIFIED_TARGET";

    private String userId;
    private Context appContext;
    private Firebase mFirebase;
    private Firebase mFirebaseUser;
    private Map<String, Integer> notificationIds = new HashMap<>();
    /**
     * Supplies per-entry notification ids counting up from 0, so they never meet the summary's id
     * of -1.
     */
    private AtomicInteger counter = new AtomicInteger();
    private Map<String, FloObject> modelsById = new HashMap<>();
    private Map<String, String> targetInboxIdMap = new HashMap<>();
    private Map<String, Object> inboxIdFromMap = new HashMap<>();
    private Map<String, Long> inboxIdWhenMap = new HashMap<>();
    /**
     * Newest first, since every callback inserts at index 0; the summary's lines are taken from
     * the front of this list.
     */
    private ArrayList<FloObject> models = new ArrayList<>();
    protected NotificationManagerCompat notificationManagerCompat;


    /**
     * The user id is read once here, so a handler built before sign-in keeps whatever id was
     * current then.
     */
    public InboxHandler(Context context) {
        appContext = context;
        userId = FloUtils.Firebase.getUserId(context);
        // Must run before any Firebase reference is created, which start() does next.
        Firebase.setAndroidContext(context);
        notificationManagerCompat = NotificationManagerCompat.from(context);
    }

    public void start() {
        mFirebase = new Firebase(appContext.getString(R.string.firebase));
        mFirebaseUser = mFirebase.child("users").child(userId);
        // A child listener fires onChildAdded once for every entry already present and then again
        // for each new one, so existing entries are notified on start.
        mFirebaseUser.child("inbox").addChildEventListener(inboxListener);
    }

    public void stop() {
        mFirebaseUser.child("inbox").removeEventListener(inboxListener);
    }

    public void clearAllNotifications() {
        // Cancels every notification this app posted, the summary included, but leaves the maps
        // and models as they are.
        notificationManagerCompat.cancelAll();
    }

    public void clearNotificationForInboxId(String inboxId) {
        if(notificationIds.containsKey(inboxId)) {
            int notificationId = notificationIds.remove(inboxId);
            notificationManagerCompat.cancel(notificationId);
        }
    }

    private ChildEventListener inboxListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            // Every field below is read straight from the snapshot, so "timestamp" and "type" must
            // exist; "target" is optional.
            String inboxId = dataSnapshot.getKey();
            Map<String, Object> from = (Map<String, Object>) dataSnapshot.child("from").getValue();
            String target = null;
            if(dataSnapshot.hasChild("target")) {
                target = dataSnapshot.child("target").getValue().toString();
            }
            long timestamp = Long.parseLong(dataSnapshot.child("timestamp").getValue().toString());
            String type = dataSnapshot.child("type").getValue().toString();

            if(target != null) {
                targetInboxIdMap.put(target, inboxId);
            }
            inboxIdFromMap.put(inboxId, from);
            inboxIdWhenMap.put(inboxId, timestamp);
            int notificationId;
            // Keeps the first id if the same key is added again, so a re-added entry replaces its
            // own notification rather than adding another.
            if(!notificationIds.containsKey(inboxId)) {
                notificationId = counter.getAndAdd(1);
                notificationIds.put(dataSnapshot.getKey(), notificationId);
            }

            if(type.equals("meetinginvite")) {
                // The meeting is read once; its callback maps the meeting id back to this entry
                // through targetInboxIdMap, stored above.
                mFirebase.child("meetings").child(target).addListenerForSingleValueEvent(meetingInviteListener);

            } else if(type.equals("todoinvite")) {
                // no notification for todo invites
            } else if(type.equals("todoassigned")) {
                mFirebase.child("todos").child(target).addListenerForSingleValueEvent(todoAssignedListener);
            } else if(type.equals("todoaccepted")) {
                // Each message type rereads this same inbox entry and parses it as a Message for
                // the summary.
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("tododeclined")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("meetingchanged")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("tododeleted")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("todoexpired")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("todochanged")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("assetdeleted")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            } else if(type.equals("assetadded")) {
                mFirebaseUser
                        .child("inbox")
                        .child(inboxId)
                        .addListenerForSingleValueEvent(messageReceivedListener);
            }

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String inboxId = dataSnapshot.getKey();
            // Null when the entry never got an id or it was already cleared, in which case nothing
            // is cancelled.
            Integer notificationId = notificationIds.get(inboxId);
            if(notificationId != null) {
                notificationManagerCompat.cancel(notificationId);
            }

            inboxIdWhenMap.remove(inboxId);
            inboxIdFromMap.remove(inboxId);
            // targetInboxIdMap is keyed by target, so remove by value
            targetInboxIdMap.values().remove(inboxId);
            // The todo's "notified" row goes with its entry (the lists badge todos that have one).
            TodoNotification.deleteAll(TodoNotification.class, "inbox_id = ?", inboxId);
            // A handled message leaves the summary, and the summary goes with the last message.
            if(modelsById.get(inboxId) instanceof Message) {
                models.remove(modelsById.remove(inboxId));
                boolean messagesLeft = false;
                for(FloObject model : models) {
                    messagesLeft |= model instanceof Message;
                }
                if(!messagesLeft) {
                    // The summary always uses this fixed id.
                    notificationManagerCompat.cancel(LIST_NOTIFICATION_ID);
                }
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    private ValueEventListener meetingInviteListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Meeting meeting = snapshot.getValue(Meeting.class);
            String meetingId = snapshot.getKey();

            // A null inbox id, from an unknown meeting, fails the containsKey check below and
            // returns.
            String inboxId = targetInboxIdMap.get(meetingId);
            if(!notificationIds.containsKey(inboxId)) {
                return; // the entry was removed or cleared while the meeting was read
            }
            int notificationId = notificationIds.get(inboxId);
            Map<String, Object> from = (Map<String, Object>) inboxIdFromMap.get(inboxId);
            // Unboxes the timestamp stored when the entry was added.
            long when = inboxIdWhenMap.get(inboxId);

            modelsById.put(meetingId, meeting);
            models.add(0, meeting);

            String title = appContext.getString(R.string.type_meeting_invite_title);
            try {
                // A meeting that no longer exists parses as null, so getTitle() throws here and is
                // caught below without posting. A null sender map goes the same way.
                String message = from.get("firstname") + " " + from.get("surname") + " " + appContext.getString(R.string.invited_you) + " " + meeting.getTitle();
                showMeetingActionNotification(notificationId, title, message, "meetinginvite", meetingId, inboxId, when);
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };


    private ValueEventListener todoAssignedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Todo todo = snapshot.getValue(Todo.class);
            if(todo == null) {
                return; // a deleted todo shows nothing, as a deleted meeting does
            }
            String todoId = snapshot.getKey();

            String inboxId = targetInboxIdMap.get(todoId);
            if(!notificationIds.containsKey(inboxId)) {
                return; // the entry was removed or cleared while the todo was read
            }
            int notificationId = notificationIds.get(inboxId);
            Map<String, Object> from = (Map<String, Object>) inboxIdFromMap.get(inboxId);
            long when = inboxIdWhenMap.get(inboxId);

            modelsById.put(todoId, todo);
            models.add(0, todo);

            String title = appContext.getString(R.string.type_todo_assigned_title);
            String message = from.get("firstname") + " " + from.get("surname") + " " + appContext.getString(R.string.assigned) + " " + todo.getTitle() + " " + appContext.getString(R.string.to_you);
            showTodoActionNotification(notificationId, title, message, "todoassigned", todoId, inboxId, when);


            createOrUpdateTodoNotification(todoId, inboxId);
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    private ValueEventListener messageReceivedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Message message = snapshot.getValue(Message.class);
            if(message == null) {
                return; // the entry was removed before it was read
            }
            // The key is the entry's name, not a child; MessageHandler removes the entry by it.
            message.setKey(snapshot.getKey());
            // title is @JsonIgnore in Message, so it is read here: a deleted todo's snackbar shows it.
            message.setTitle((String) snapshot.child("title").getValue());
            // Stored under the inbox key, so onChildRemoved can find and drop this message.
            modelsById.put(snapshot.getKey(), message);
            models.add(0, message);

            ArrayList<String> titles = new ArrayList<>();
            for(FloObject model : models) {
                if(model instanceof Message) {
                    Message msg = (Message) model;
                    titles.add(msg.getMessageTypeAsTitle(appContext));
                    if(msg.getType().startsWith("todo") /* types are lower-case */) {
                        createOrUpdateTodoNotification(msg.getTarget(), msg.getKey());
                    }
                }
            }

            // Counts the titles that do not fit. For example, 7 messages give 7 - 5 = 2, and 3
            // messages give 0.
            int leftCount = titles.size() - MAX_INBOX_LINES < 0 ? 0 : titles.size() - MAX_INBOX_LINES;

            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
            inbox.setBigContentTitle(appContext.getString(R.string.notifications_messages_recieved));

            // Adds at most MAX_INBOX_LINES lines, the newest ones. With 7 titles, indices 0 to 4
            // are shown and "+2" goes in the summary text.
            for (int i = 0; i < (titles.size() < MAX_INBOX_LINES ? titles.size() : MAX_INBOX_LINES); i++) {
                inbox.addLine(titles.get(i));
            }

            if(leftCount > 0) {
                inbox.setSummaryText("+" + leftCount + appContext.getString(R.string.notifications_more));
            }


            Intent messageCenterIntent = new Intent(appContext, FloActivity.class);
            messageCenterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            messageCenterIntent.setAction("se.elvavia.android.actions.SHOW_MESSAGE");
            messageCenterIntent.putExtra("se.foab.android.extras.MESSAGE", message);
            // Request code 0 with no other variation means one shared PendingIntent for the
            // summary.
            PendingIntent pendingMessageCenterIntent = PendingIntent.getActivity(
                    appContext,
                    0,
                    messageCenterIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT // the tap carries the newest message
            );

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

            Notification notification =
                    new NotificationCompat.Builder(appContext)
                            .setGroup(GROUP_NAME)
                            .setContentTitle(titles.size() + " " + appContext.getString(R.string.notifications_new_messages))
                            .setContentText(appContext.getString(R.string.notifications_compant_subject))
                            .setSmallIcon(R.drawable.ic_flo_logo_tiny)
                            .setStyle(inbox)
                            .setAutoCancel(true)
                            .setContentIntent(pendingMessageCenterIntent)
                            .extend(wearableExtender)
                            .build();

            // Posting under the same id replaces the previous summary instead of stacking another.
            notificationManagerCompat.notify(LIST_NOTIFICATION_ID, notification);
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Decodes the dark logo as the large icon and hands off to the overload below; the type
     * argument goes no further.
     */
    private void showTodoActionNotification(int id, String title, String text, String type, String targetId, String inboxId, long when) {
        Bitmap bitmapIcon = BitmapFactoryInstrumentation.decodeResource(appContext.getResources(), R.drawable.ic_flo_logo_tiny_dark);
        showTodoActionNotification(id, title, text, bitmapIcon, targetId, inboxId, when);
    }

    private void showTodoActionNotification(int id, String title, String text, Bitmap largeIcon, String targetId, String inboxId, long when) {
        Intent acceptIntent = new Intent("se.elvavia.actions.ACTION_TODO_ACCEPTED");
        acceptIntent.putExtra("target", targetId);
        acceptIntent.putExtra("inboxId", inboxId);
        // Accept and decline differ by action, so they stay separate PendingIntents.
        // FLAG_UPDATE_CURRENT replaces the extras with this target and inbox id.
        // The request code is the notification id, so each notification's buttons act on its own entry.
        PendingIntent pendingAcceptIntent = PendingIntent.getBroadcast(appContext, id, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent declineIntent = new Intent("se.elvavia.actions.ACTION_TODO_DECLINED");
        declineIntent.putExtra("target", targetId);
        declineIntent.putExtra("inboxId", inboxId);
        PendingIntent pendingDeclineIntent = PendingIntent.getBroadcast(appContext, id, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Action wearableAcceptAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp,
                        appContext.getString(R.string.accept), pendingAcceptIntent)
                        .build();
        NotificationCompat.Action wearableDeclineAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_dnd_forwardslash_black_24dp,
                        appContext.getString(R.string.decline), pendingDeclineIntent)
                        .build();

        // The same two actions are added to the wearable extender explicitly so they also appear
        // on a watch.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .addAction(wearableAcceptAction)
                .addAction(wearableDeclineAction);

        Notification notification =
                new NotificationCompat.Builder(appContext)
                        .setGroup(GROUP_NAME)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_todo_email)
                        .setLargeIcon(largeIcon)
                        .extend(wearableExtender)
                        .addAction(R.drawable.ic_check_circle_black_24dp, appContext.getString(R.string.accept), pendingAcceptIntent)
                        .addAction(R.drawable.ic_dnd_forwardslash_black_24dp, appContext.getString(R.string.decline), pendingDeclineIntent)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setWhen(when)
                        .build();

        notificationManagerCompat.notify(id, notification);
    }

    private void showMeetingActionNotification(int id, String title, String text, String type, String targetId, String inboxId, long when) {
        Bitmap bitmapIcon = BitmapFactoryInstrumentation.decodeResource(appContext.getResources(), R.drawable.ic_flo_logo_tiny_dark);
        showMeetingActionNotification(id, title, text, bitmapIcon, targetId, inboxId, when);
    }

    private void showMeetingActionNotification(int id, String title, String text, Bitmap largeIcon, String targetId, String inboxId, long when) {
        Intent acceptIntent = new Intent("se.elvavia.actions.ACTION_MEETING_ACCEPTED");
        acceptIntent.putExtra("target", targetId);
        acceptIntent.putExtra("inboxId", inboxId);
        PendingIntent pendingAcceptIntent = PendingIntent.getBroadcast(appContext, id, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent declineIntent = new Intent("se.elvavia.actions.ACTION_MEETING_DECLINED");
        declineIntent.putExtra("target", targetId);
        declineIntent.putExtra("inboxId", inboxId);
        PendingIntent pendingDeclineIntent = PendingIntent.getBroadcast(appContext, id, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Action wearableAcceptAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp,
                        appContext.getString(R.string.accept), pendingAcceptIntent)
                        .build();
        NotificationCompat.Action wearableDeclineAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_dnd_forwardslash_black_24dp,
                        appContext.getString(R.string.decline), pendingDeclineIntent)
                        .build();

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .addAction(wearableAcceptAction)
                .addAction(wearableDeclineAction);

        Notification notification =
                new NotificationCompat.Builder(appContext)
                        .setGroup(GROUP_NAME)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_meeting_email)
                        .setLargeIcon(largeIcon)
                        .extend(wearableExtender)
                        .addAction(R.drawable.ic_check_circle_black_24dp, appContext.getString(R.string.accept), pendingAcceptIntent)
                        .addAction(R.drawable.ic_dnd_forwardslash_black_24dp, appContext.getString(R.string.decline), pendingDeclineIntent)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setWhen(when)
                        .build();

        notificationManagerCompat.notify(id, notification);
    }

    private void createOrUpdateTodoNotification(String todoId, String inboxId) {
        // One row an inbox entry, updated on each summary.
        List<TodoNotification> rows = TodoNotification.find(TodoNotification.class, "inbox_id = ?", inboxId);
        // Reuses the first stored row for this entry, or starts a new one. Repeated calls for the
        // same entry therefore update rather than add rows.
        TodoNotification todoNotification = rows.isEmpty() ? new TodoNotification() : rows.get(0);
        todoNotification.targetId = todoId;
        todoNotification.inboxId = inboxId;

        todoNotification.save();

        Intent notification = new Intent();
        notification.setAction(ACTION_NOTIFIED_TODO);
        notification.putExtra(EXTRA_NOTIFIED_TARGET, todoId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(notification);
    }

}
