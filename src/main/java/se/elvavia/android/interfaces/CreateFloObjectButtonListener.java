package se.elvavia.android.interfaces;

/**
 * The create dialog's buttons, answered by the tab fragment that is showing (MeetingFragment,
 * TodoFragment).
 */
public interface CreateFloObjectButtonListener {

    void save();

    void cancel();

    void showMoreOrLess();
}
