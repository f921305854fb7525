/*
 * Orders meetings by their long start value, earliest first; Long.compare cannot overflow.
 */
package se.elvavia.android.comparators;

import java.util.Comparator;

import se.elvavia.android.models.Meeting;

public class MeetingStartTimeComparator implements Comparator<Meeting> {
    @Override
    public int compare(Meeting lhs, Meeting rhs) {
        return Long.compare(lhs.getStart(), rhs.getStart());
    }
}
