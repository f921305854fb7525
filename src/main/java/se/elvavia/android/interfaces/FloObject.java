package se.elvavia.android.interfaces;

import java.io.Serializable;

/**
 * An item kept in the Firebase database (meeting, todo, message, user). Serializable so that a
 * Message can travel in a notification's Intent extras.
 */
public interface FloObject extends Serializable {

    /** The item's Firebase key, or null for an item not stored there. */
    String getKey();

    String getTitle();
}
