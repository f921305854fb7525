package se.elvavia.android.interfaces;

import android.view.View;

/**
 * Clicks on the items of AllDayEventsView, by adapter position.
 */
public interface AllDayListener {

    void allDayItemClicked(int position);

    void allDayItemLongClicked(View view, int position);
}
