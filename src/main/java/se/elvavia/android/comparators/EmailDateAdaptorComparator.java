/*
 * Orders MessageDetails by date ascending, oldest first, through Date.compareTo.
 */
package se.elvavia.android.comparators;

import java.util.Comparator;

import se.elvavia.android.helpers.mail.MessageDetails;

public class EmailDateAdaptorComparator implements Comparator<MessageDetails> {
    @Override
    public int compare(MessageDetails lhs, MessageDetails rhs) {
        return lhs.getDate().compareTo(rhs.getDate());
    }
}
