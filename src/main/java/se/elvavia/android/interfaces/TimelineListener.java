package se.elvavia.android.interfaces;

import android.view.View;

/**
 * What TimelineView reports while it is scrolled and touched. Times are epoch milliseconds;
 * positions are adapter positions.
 */
public interface TimelineListener {

    void focusTimeChanged(long focusTime);

    void timelineFocusMonthChanged(long timestamp);

    void timelineFocusDayChanged(long timestamp);

    void timelineScrolledForwardOneHour(long focusTime);

    void timelineScrolledBackwardOneHour(long focusTime);

    void timelineItemLongClicked(View view, int position);

    void timelineItemClicked(int position);

    /** A long press on the left (meeting) side, at the time under the finger to the quarter hour. */
    void timelineLongPressLeft(long timestamp);

    /** A long press on the right (todo) side, at the time under the finger to the quarter hour. */
    void timelineLongPressRight(long timestamp);

    void timelineStopedScrolling();
}
