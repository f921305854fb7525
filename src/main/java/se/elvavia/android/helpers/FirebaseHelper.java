package se.elvavia.android.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;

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
            /** The attachments to upload with the todo (the attachments part uploads them). */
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
                return todo;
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
    }

    /** The assets of todos and meetings. */
    public static class AssetHelper {
    }

    /** The user's inbox: {@code users/{uid}/inbox}. */
    public static class InboxHelper {
    }
}
