package se.elvavia.android.helpers;

/**
 * The app's reads and writes of the Firebase realtime database, one nested helper a kind of node.
 */
public class FirebaseHelper {

    /** The signed-in user: {@code users/{uid}}. */
    public static class UserHelper {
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
