package se.elvavia.android.helpers;

import android.content.Context;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;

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
    }

    /** Meetings: {@code meetings/{id}} and {@code users/{uid}/meetings/{id}}. */
    public static class MeetingHelper {
    }

    /** The assets of todos and meetings. */
    public static class AssetHelper {
    }

    /** The user's inbox: {@code users/{uid}/inbox}. */
    public static class InboxHelper {
    }
}
