/*
 * Extends ArrayAdapter, which holds the meeting list and its positions, while getView binds the
 * meeting at each position to a row view, inflating a new row or rebinding a recycled one.
 */
package se.elvavia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import se.elvavia.android.R;
import se.elvavia.android.models.Meeting;

/**
 * The all-day meetings of the focused day for AllDayEventsView: one element_allday row each, its
 * title on the meeting's calendar colour.
 */
public class AllDayAdapter extends ArrayAdapter<Meeting> {
    private LayoutInflater inflater;

    public AllDayAdapter(Context context, List<Meeting> objects) {
        // getView never inflates this layout id; its rows come from element_allday.
        super(context, android.R.layout.simple_list_item_1, objects);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so one is inflated; otherwise the
        // given row is rebound to this position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_allday, parent, false);
        }
        Meeting meeting = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.element_allday_title);
        title.setText(meeting.getTitle());
        // A colour of 0 counts as unset and leaves the title's background unchanged.
        if (meeting.getColumnColur() != 0) {
            title.setBackgroundColor(meeting.getColumnColur());
        }
        return convertView;
    }
}
