package se.elvavia.android.interfaces;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds one kind of TimelineObject to a row view for TimelineAdapter. convertView, when not null,
 * was made by the same delegate.
 */
public interface TimelineDelegateAdapter {

    View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Object item);
}
