package se.elvavia.android.adapters;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import se.elvavia.android.interfaces.TimelineDelegateAdapter;
import se.elvavia.android.interfaces.TimelineObject;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;

public class TimelineAdapter extends ArrayAdapter<TimelineObject> {

    private static final String TAG = TimelineAdapter.class.getSimpleName();

    /**
     * Type ids are both delegate keys and view types, so they must stay between 0 and
     * getViewTypeCount() - 1, as ListView requires.
     */
    private static final int TYPE_MEETING = 0;
    private static final int TYPE_TODO = 1;

    private LongSparseArray<TimelineDelegateAdapter> delegates;
    private LayoutInflater inflater;

    public TimelineAdapter(Context context, List<TimelineObject> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
        this.inflater = LayoutInflater.from(context);
        this.initDelegates();
    }

    private void initDelegates() {
        // Keyed by the int type ids, widened to long.
        this.delegates = new LongSparseArray<>();
        this.delegates.put(TYPE_MEETING, new MeetingAdapter());
        this.delegates.put(TYPE_TODO, new TodoAdapter());
    }

    @Override
    public int getViewTypeCount() {
        // Two registered delegates give two view types, one recycle pool per kind of row.
        return this.delegates.size();
    }

    @Override
    public int getItemViewType(int position) {
        TimelineObject obj = this.getItem(position);
        if (obj instanceof Meeting) {
            return TYPE_MEETING;
        } else if (obj instanceof Todo) {
            return TYPE_TODO;
        } else {
            return TYPE_MEETING; // unknown types fall back to the meeting view
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItemViewType returns only 0 or 1, and both are registered, so a delegate is always
        // found. The fallback would return convertView unchanged, possibly null.
        TimelineDelegateAdapter delegate = this.delegates.get(this.getItemViewType(position));
        if (delegate != null) {
            return delegate.getView(position, convertView, parent, this.inflater, this.getItem(position));
        }
        return convertView;
    }

}
