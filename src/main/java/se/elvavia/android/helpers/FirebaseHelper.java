package se.elvavia.android.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.exceptions.AssetAlreadyExistsException;
import se.elvavia.android.flocloud.FloCloudService;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.models.Asset;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;
import se.elvavia.android.receivers.FloReminderReceiver;

/**
 * The app's reads and writes of the Firebase realtime database, one nested helper a kind of node.
 */
public class FirebaseHelper {
    public static final String TAG = FirebaseHelper.class.getSimpleName();

    /** The signed-in user: {@code users/{uid}}. */
    public static class UserHelper {

        /**
         * Signs the database client in with the custom token the Flo cloud handed out (the uid in it is the
         * user's key under {@code users/}). The outcome is only logged: the callers report success before it.
         */
        public static void loginCustom(String firebaseToken) {
            new Firebase(FloApp.FIREBASE).authWithCustomToken(firebaseToken, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    Log.d(TAG, "Signed in to Firebase as " + authData.getUid());
                }

                @Override
                public void onAuthenticationError(FirebaseError error) {
                    Log.e(TAG, "Firebase sign-in failed: " + error.getMessage());
                }
            });
        }

        /** The signed-in user's node {@code users/{uid}}; null when no user is stored. */
        public static Firebase getUserRef(Context ctx) {
            String uid = FloUtils.Firebase.getUserId(ctx);
            return uid == null ? null : new Firebase(FloApp.FIREBASE).child("users").child(uid);
        }

        /** Signs the database client out (on sign-out). */
        public static void logout() {
            new Firebase(FloApp.FIREBASE).unauth();
        }
    }

    /** Todos: {@code todos/{id}} and {@code users/{uid}/todos/{id}}. */
    public static class TodoHelper {

        /**
         * Saves a new todo under a new key: {@code todos/{id}}, {@code users/{uid}/todos/{id}} = true
         * and, for a favourite, {@code users/{uid}/favourite_todos/{id}} = "true"; gives the todo
         * with its key.
         */
        public static class CreateTodoTask extends AsyncTask<Todo, Void, Todo> {
            private final Context context;
            /** The attachments to upload with the todo (AssetHelper.uploadTodoAssets uploads them). */
            final List<AssetPath> assets;
            private final boolean favourite;

            public CreateTodoTask(Context context, List<AssetPath> assets, boolean favourite) {
                this.context = context.getApplicationContext();
                this.assets = assets;
                this.favourite = favourite;
            }

            @Override
            protected Todo doInBackground(Todo... todos) {
                Todo todo = todos[0];
                Firebase root = new Firebase(FloApp.FIREBASE);
                todo.setKey(root.child("todos").push().getKey());
                todo.setFavourite(favourite);
                String user = "users/" + FloUtils.Firebase.getUserId(context);
                Map<String, Object> writes = new HashMap<>();
                writes.put("todos/" + todo.getKey(), todo);
                writes.put(user + "/todos/" + todo.getKey(), true);
                if (favourite) {
                    writes.put(user + "/favourite_todos/" + todo.getKey(), String.valueOf(true));
                }
                root.updateChildren(writes);
                FloReminderReceiver.scheduleTodoReminder(context, todo);
                if (assets != null) {
                    AssetHelper.uploadTodoAssets(context, todo, assets);
                }
                return todo;
            }
        }

        /**
         * Takes on a todo assigned to the user: it is no longer pending and stays in the user's
         * todos. A todo that no longer exists is left alone.
         */
        public static void acceptTodoAssignment(final Context context, final String todoKey) {
            whenExists("todos", todoKey, new Runnable() {
                @Override
                public void run() {
                    new Firebase(FloApp.FIREBASE).child("todos").child(todoKey).child("pending").setValue(false);
                    UserHelper.getUserRef(context).child("todos").child(todoKey).setValue(true);
                }
            });
        }

        /**
         * Turns an assignment down: the todo goes back to its owner unassigned and leaves the
         * user's todos. A todo that no longer exists is left alone.
         */
        public static void declineTodoAssignment(final Context context, final String todoKey) {
            whenExists("todos", todoKey, new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> unassigned = new HashMap<>();
                    unassigned.put("pending", false);
                    unassigned.put("assignedto", null);
                    unassigned.put("assignedto_participant", null);
                    new Firebase(FloApp.FIREBASE).child("todos").child(todoKey).updateChildren(unassigned);
                    UserHelper.getUserRef(context).child("todos").child(todoKey).removeValue();
                }
            });
        }

        /** Gives the todo a due time: {@code todos/{id}/due}, and {@code updated} now. */
        public static void setDue(Context context, String key, long due) {
            Map<String, Object> values = new HashMap<>();
            values.put("due", due);
            values.put("updated", System.currentTimeMillis());
            new Firebase(FloApp.FIREBASE).child("todos/" + key).updateChildren(values);
        }

        /**
         * Follows the signed-in user's todos: the keys under {@code users/{uid}/todos} and each
         * {@code todos/{id}} (favourite when in {@code users/{uid}/favourite_todos}), handing the
         * whole set (keys set) to its listener after every change.
         */
        public static class UserTodos implements ChildEventListener {
            private final Firebase mRoot;
            private final Firebase mKeys;
            private final Firebase mFavourites;
            private final Listener mListener;
            private final Map<String, Todo> mTodos = new LinkedHashMap<>();
            private final Map<String, ValueEventListener> mTodoListeners = new HashMap<>();

            public interface Listener {
                void onTodosChanged(List<Todo> todos);
            }

            public UserTodos(Context context, Listener listener) {
                mRoot = new Firebase(FloApp.FIREBASE);
                mKeys = mRoot.child("users/" + FloUtils.Firebase.getUserId(context) + "/todos");
                mFavourites = mRoot.child("users/" + FloUtils.Firebase.getUserId(context) + "/favourite_todos");
                mListener = listener;
            }

            public void start() {
                mKeys.addChildEventListener(this);
            }

            public void stop() {
                mKeys.removeEventListener(this);
                for (Map.Entry<String, ValueEventListener> entry : mTodoListeners.entrySet()) {
                    mRoot.child("todos/" + entry.getKey()).removeEventListener(entry.getValue());
                }
                mTodoListeners.clear();
                mTodos.clear();
            }

            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                final String key = snapshot.getKey();
                ValueEventListener todoListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot todoSnapshot) {
                        final Todo todo = todoSnapshot.getValue(Todo.class);
                        if (todo == null) {
                            mTodos.remove(key);
                            mListener.onTodosChanged(new ArrayList<>(mTodos.values()));
                        } else {
                            todo.setKey(key);
                            mTodos.put(key, todo);
                            // favourite is not kept in the todo: it is read back from users/{uid}/favourite_todos,
                            // then the set is handed on
                            mFavourites.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot favourite) {
                                    todo.setFavourite(favourite.exists());
                                    mListener.onTodosChanged(new ArrayList<>(mTodos.values()));
                                }

                                @Override
                                public void onCancelled(FirebaseError error) {
                                    mListener.onTodosChanged(new ArrayList<>(mTodos.values()));
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                        Log.w(TAG, "todos/" + key + ": " + error.getMessage());
                    }
                };
                mTodoListeners.put(key, todoListener);
                mRoot.child("todos/" + key).addValueEventListener(todoListener);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                String key = snapshot.getKey();
                ValueEventListener todoListener = mTodoListeners.remove(key);
                if (todoListener != null) {
                    mRoot.child("todos/" + key).removeEventListener(todoListener);
                }
                mTodos.remove(key);
                mListener.onTodosChanged(new ArrayList<>(mTodos.values()));
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(FirebaseError error) {
                Log.w(TAG, "users' todos: " + error.getMessage());
            }
        }
    }

    /** Meetings: {@code meetings/{id}} and {@code users/{uid}/meetings/{id}}. */
    public static class MeetingHelper {

        /**
         * Saves a new meeting of the signed-in user under a new key: {@code meetings/{id}} and
         * {@code users/{uid}/meetings/{id}} = true; gives the key.
         */
        public static String createMeeting(Context context, Meeting meeting) {
            Firebase root = new Firebase(FloApp.FIREBASE);
            String uid = FloUtils.Firebase.getUserId(context);
            meeting.setKey(root.child("meetings").push().getKey());
            meeting.setOwner(uid);
            Map<String, Object> writes = new HashMap<>();
            writes.put("meetings/" + meeting.getKey(), meeting);
            writes.put("users/" + uid + "/meetings/" + meeting.getKey(), true);
            root.updateChildren(writes);
            return meeting.getKey();
        }

        /**
         * Joins an invited meeting: it goes into the user's meetings (whose assets are then
         * downloaded). A meeting that no longer exists is left alone.
         */
        public static void acceptMeetingInvite(final Context context, final String meetingKey) {
            whenExists("meetings", meetingKey, new Runnable() {
                @Override
                public void run() {
                    UserHelper.getUserRef(context).child("meetings").child(meetingKey).setValue(true);
                }
            });
        }

        /** Turns an invite down: the meeting leaves the user's meetings. */
        public static void declineMeetingInvite(Context context, String meetingKey) {
            UserHelper.getUserRef(context).child("meetings").child(meetingKey).removeValue();
        }
    }

    /**
     * The attachments of todos and meetings: {@code {type}s/{id}/assets/{assetId}}, an Asset that the
     * Flo cloud writes when it hands out the upload slot (filename, mime) and the app marks uploaded.
     */
    public static class AssetHelper {

        /**
         * Marks an asset whose bytes are in the Flo cloud ({@code uploaded} = true), so that the
         * user's other devices download it. type: "todo" or "meeting".
         */
        public static void sendAssetUploadedEvent(Context ctx, String assetId, String entityId, String type) {
            new Firebase(FloApp.FIREBASE).child(type + "s").child(entityId).child("assets").child(assetId)
                    .child("uploaded").setValue(true);
        }

        /**
         * Uploads the attachments of a saved todo. Each one handed on is kept in the todo's assets,
         * so a second file of the same name is refused (AssetAlreadyExistsException).
         */
        static void uploadTodoAssets(Context ctx, Todo todo, List<AssetPath> paths) {
            if (todo.getAssets() == null) {
                todo.setAssets(new ConcurrentHashMap<String, Asset>());
            }
            for (AssetPath path : paths) {
                try {
                    FloCloudService.TodoHelper.uploadAsset(ctx, todo, path.getCompletePath(), todo.getKey());
                    Asset asset = new Asset();
                    asset.setFilename(path.getFilename());
                    asset.setMime(path.getMime());
                    todo.getAssets().put(path.getCompletePath(), asset);
                } catch (IOException e) {
                    Log.e(TAG, "Could not read " + path, e);
                } catch (AssetAlreadyExistsException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        /** Uploads the attachments of a saved meeting. */
        public static void uploadMeetingAssets(Context ctx, String meetingKey, List<AssetPath> paths) {
            for (AssetPath path : paths) {
                try {
                    FloCloudService.MeetingHelper.uploadAsset(ctx, path.getCompletePath(), meetingKey);
                } catch (IOException e) {
                    Log.e(TAG, "Could not read " + path, e);
                }
            }
        }
    }

    /** The user's inbox: {@code users/{uid}/inbox}. */
    public static class InboxHelper {

        /** Removes an entry; InboxHandler then takes its notification away. */
        public static void removeInboxItem(Context context, String inboxId) {
            UserHelper.getUserRef(context).child("inbox").child(inboxId).removeValue();
        }
    }

    /** Runs the write once {@code node/key} is read and found, so a deleted target is not made again. */
    private static void whenExists(String node, String key, final Runnable write) {
        new Firebase(FloApp.FIREBASE).child(node).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    write.run();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }
}
