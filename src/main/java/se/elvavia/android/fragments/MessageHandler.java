package se.elvavia.android.fragments;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import se.elvavia.android.R;
import se.elvavia.android.helpers.FirebaseHelper;
import se.elvavia.android.helpers.MeetingHelper;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Message;
import se.elvavia.android.models.Todo;

/**
 * Holds one message and one view per instance, so each inbox entry needs its own handler.
 */
public class MessageHandler {

    private static final String TAG = MessageHandler.class.getSimpleName();
    /**
     * Read by handle() and by every callback; the type picks the branch, the target is the entity
     * key and the key is the inbox item to remove.
     */
    private Message message;
    /**
     * Used only to read the Firebase root URL from resources; newInstance takes it from the parent
     * view.
     */
    private Context context;

    /**
     * Anchors every Snackbar and supplies the context for string lookups and the application
     * context passed to the helpers.
     */
    private View parent;

    /**
     * The context comes from the parent view, so both fields refer to the same screen; the setters
     * fill in the fields that the constructor leaves null.
     */
    public static MessageHandler newInstance(final View parent, final Message message) {
        final MessageHandler h = new MessageHandler(parent.getContext());
        h.setMessage(message);
        h.setParent(parent);
        return h;
    }

    /**
     * Sets only the context; setMessage and setParent must follow before handle() is called.
     */
    public MessageHandler(Context context){
        this.context = context;
    }

    /**
     * A type outside the listed strings falls to default and shows nothing, so that inbox item
     * stays. Switching on a null String throws NullPointerException, so a message with no type
     * fails here.
     */
    public void handle(){
        final String type = message.getType();

        switch (type){
            case "todoassigned":
                setupTodoAssigned();
                break;
            case "todoexpired":
                setupTodoExpired();
                break;
            case "todoaccepted":
                setupTodoAccepted();
                break;
            case "todochanged":
                setupTodoChanged();
                break;
            case "tododeclined":
                setupTodoDeclined();
                break;
            case "tododeleted":
                setupTodoDeleted();
                break;
            case "assetadded":
                setupAssetAdded();
                break;
            case "assetdeleted":
                setupAssetDeleted();
                break;
            case "meetinginvite":
                setupMeetingInvite();
                break;
            case "meetingchanged":
                setupMeetingChanged();
                break;
            default:
                break;
        }
    }

    private void setupAssetDeleted() {
        final String type = Message.getTypeNode(message.getEntitytype());
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child(type).child(message.getTarget());
        // A single-value listener fires once with the current data and is not kept for later
        // changes.
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the node no longer exists, isGone has already shown the error snackbar, so
                // this returns without building a title.
                if (isGone(dataSnapshot)) return;
                String title;
                if (type.equals("todos")) {
                    Todo t = dataSnapshot.getValue(Todo.class);
                    title = parent.getContext().getString(R.string.type_asset_deleted);
                    title += " " + t.getTitle();

                    Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                                }
                            })
                            .show();
                }else {
                    Meeting m = dataSnapshot.getValue(Meeting.class);
                    title = parent.getContext().getString(R.string.type_asset_deleted);
                    title += " " + m.getTitle();

                    // OK removes the inbox item here too, as in the todo branch.
                    Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A failed read still gives the user a way to clear the item, because the error
                // snackbar's OK removes it.
                Log.e(TAG, firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    private void setupTodoDeclined() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("todos").child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Todo t = dataSnapshot.getValue(Todo.class);
                title = parent.getContext().getString(R.string.type_todo_declined);
                title += " "  + t.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    private void setupTodoDeleted() {
        StringBuilder sb = new StringBuilder();
        sb.append(parent.getContext().getString(R.string.type_todo_deleted)).append(" ").append(message.getTitle());

        Snackbar.make(parent, sb.toString(), Snackbar.LENGTH_LONG)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                    }
                })
                .show();
    }

    private void setupTodoChanged() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("todos").child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Todo t = dataSnapshot.getValue(Todo.class);
                title = parent.getContext().getString(R.string.type_todo_changed);
                title += " "  + t.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    private void setupTodoAccepted() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("todos").child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Todo t = dataSnapshot.getValue(Todo.class);
                title = parent.getContext().getString(R.string.type_todo_accepted);
                title += " "  + t.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG,firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    private void setupTodoExpired() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("todos").child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Todo t = dataSnapshot.getValue(Todo.class);
                title = parent.getContext().getString(R.string.type_todo_expired);
                title += " "  + t.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG,firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    private void setupAssetAdded() {
        final String type = Message.getTypeNode(message.getEntitytype());
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child(type).child(message.getTarget());

        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                if (type.equals("todos")) {
                    Todo t = dataSnapshot.getValue(Todo.class);
                    title = parent.getContext().getString(R.string.type_asset_added);
                    title += " " + t.getTitle();

                    Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                                }
                            })
                            .show();
                }else {
                    Meeting m = dataSnapshot.getValue(Meeting.class);
                    title = parent.getContext().getString(R.string.type_asset_added);
                    title += " " + m.getTitle();

                    Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG,firebaseError.getMessage());
                showError(message.getKey());
            }
        });


    }

    private void setupTodoAssigned() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("todos").child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Todo t = dataSnapshot.getValue(Todo.class);
                title = parent.getContext().getString(R.string.type_todo_assigned);
                title += " "  + t.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseHelper.TodoHelper.acceptTodoAssignment(parent.getContext().getApplicationContext(), message.getTarget());
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG,firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    /**
     * OK accepts the invite, copies the meeting into the device calendar and then removes the
     * inbox item, in that order.
     */
    private void setupMeetingInvite() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("meetings")
                .child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Meeting m  = dataSnapshot.getValue(Meeting.class);
                title = parent.getContext().getString(R.string.type_meeting_invite);
                title += " "  + m.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The acceptance call runs before the calendar step, so a failure
                                // there does not undo it.
                                FirebaseHelper.MeetingHelper.acceptMeetingInvite(parent.getContext().getApplicationContext(), message.getTarget());
                                // Any exception from mapping or from starting the task is only
                                // printed, so the inbox item below is still removed.
                                try {
                                    // The event id of a mapped Meeting is always null
                                    // (@JsonIgnore) and an invite is not in the device calendar
                                    // yet, so it is put there as the notification's Accept does.
                                    Meeting meeting = dataSnapshot.getValue(Meeting.class);
                                    // The snapshot key is the meeting's Firebase key; the content
                                    // values built from the mapped meeting are passed to the task.
                                    new MeetingHelper.CreateMeetingTask(parent.getContext().getApplicationContext(), null, dataSnapshot.getKey(), null).execute(meeting.getContentValues());
                                }catch(Exception e) {
                                    e.printStackTrace();
                                }
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG,firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    /**
     * Reads meetings/target only for the title; OK acknowledges the change and does not touch the
     * calendar.
     */
    private void setupMeetingChanged() {
        final Firebase target = new Firebase(context.getString(R.string.firebase)).child("meetings")
                .child(message.getTarget());
        target.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isGone(dataSnapshot)) return;
                String title;
                Meeting m  = dataSnapshot.getValue(Meeting.class);
                title = parent.getContext().getString(R.string.type_meeting_changed);
                title += " "  + m.getTitle();

                Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), message.getKey());
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.getMessage());
                showError(message.getKey());
            }
        });
    }

    /**
     * Must be called before handle(); newInstance does this.
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Must be called before handle(); every snackbar and string lookup goes through this view.
     */
    public void setParent(View parent) {
        this.parent = parent;
    }

    /**
     * A target deleted since the message came has no title to show: the error snackbar shows
     * instead.
     */
    private boolean isGone(DataSnapshot dataSnapshot) {
        // A null value means the node is missing; in that case the error snackbar is shown before
        // the check result is returned.
        if (dataSnapshot.getValue() == null) {
            showError(message.getKey());
        }
        // The same snapshot is checked again, so the return value matches the branch above.
        return dataSnapshot.getValue() == null;
    }

    /**
     * The key is captured as final for the click listener. Callers pass the message key, so OK on
     * the error still clears the item that could not be shown.
     */
    private void showError(final String key){
        String title = parent.getContext().getString(R.string.error_inbox);

        Snackbar.make(parent, title, Snackbar.LENGTH_LONG)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseHelper.InboxHelper.removeInboxItem(parent.getContext().getApplicationContext(), key);
                    }
                })
                .show();
    }
}
