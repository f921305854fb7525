package se.elvavia.android.interfaces;

/**
 * An item that the timeline places by time: a meeting or a todo.
 */
public interface TimelineObject {

    String getKey();

    /** Deleted items keep their slot in the list but are drawn invisible. */
    boolean isDeleted();

    /** Where the item sits on the timeline, in epoch milliseconds. */
    long getTimestamp();
}
