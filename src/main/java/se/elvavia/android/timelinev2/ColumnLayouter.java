/*
 * Lays out overlapping meetings side by side by giving each Meeting from a TimelineAdapter
 * fractional Left and Right bounds. Meetings are walked in adapter order and gathered into a
 * cluster until one starts at or after the latest end seen so far. At that point the cluster is
 * packed and a new one begins. Inside a cluster, each meeting joins the first column whose last
 * meeting it does not collide with, or else opens a new column. Packing divides the width evenly
 * among the columns and lets each meeting widen into free columns on its right.
 */
package se.elvavia.android.timelinev2;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.DurationFormat;
import se.elvavia.android.R;
import se.elvavia.android.adapters.TimelineAdapter;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.timeline.TemporalInterval;

public class ColumnLayouter {

    private static final String TAG = ColumnLayouter.class.getSimpleName();
    private Context mContext;
    private int overlapOffset;
    private int leftMargin;
    private int minElementHeight;

    public ColumnLayouter(Context context) {
        setupLayouterAttributes(context);
    }

    /**
     * Reads three pixel sizes from the dimension resources of the given context. Calling it again
     * re-reads them for another context.
     */
    public void setupLayouterAttributes(Context context) {
        this.mContext = context;
        Resources res = mContext.getResources();
        this.overlapOffset = res.getDimensionPixelSize(R.dimen.timeline_stacked_overlap_offset);
        this.leftMargin = res.getDimensionPixelSize(R.dimen.timeline_column_item_left_margin);
        this.minElementHeight = res.getDimensionPixelSize(R.dimen.minimum_element_height);
    }

    /**
     * Items that are not Meetings are skipped and do not close the current cluster.
     */
    public void LayoutEvents(TimelineAdapter adapter) {
        List<List<Meeting>> columns = new ArrayList<List<Meeting>>();
        Long lastEventEnding = null;

        for (int i = 0; i < adapter.getCount(); i++) {

            if (adapter.getItem(i) instanceof Meeting) {
                Meeting ev = (Meeting) adapter.getItem(i);
                // A meeting starting at or after the latest end so far cannot overlap the cluster.
                // For example, 9:00–10:00 and 9:30–11:00 form a cluster that is packed into two
                // columns when an 11:00 meeting arrives.
                if (lastEventEnding != null && (ev.getStart() >= lastEventEnding)) {
                    packEvents(columns);
                    columns.clear();
                    lastEventEnding = null;
                }

                boolean placed = false;
                for (int j = 0; j < columns.size(); j++) {
                    List<Meeting> column = columns.get(j);
                    if (!collidesWith(column.get(column.size() - 1), ev)) {
                        column.add(ev);
                        placed = true;
                        break;
                    }
                }

                if (!placed) {
                    List<Meeting> newColumn = new ArrayList<Meeting>();
                    newColumn.add(ev);
                    columns.add(newColumn);
                }
                // A meeting without an end is treated as ending at its start plus its parsed
                // duration when it is recurring, or at its start otherwise.
                long recurringFix = 0l;

                if(ev.isRecurring()){
                    recurringFix = DurationFormat.getInstance().parse(ev.getDuration());
                }

                // lastEventEnding tracks the latest end in the cluster rather than the end of the
                // most recent meeting, so one long meeting keeps later short ones in its cluster.
                if (lastEventEnding == null
                        || ((ev.getEnd() != null? ev.getEnd() : ev.getStart() + recurringFix) > lastEventEnding)) {
                    lastEventEnding =(ev.getEnd() != null? ev.getEnd(): ev.getStart() + recurringFix);
                }
            }
            // Packing runs after every adapter item, so bounds are recomputed as the cluster
            // grows.
            if (columns.size() > 0) {
                packEvents(columns);
            }
        }

    }

    /**
     * The column index divided by the column count gives the left edge, and the span from
     * ExpandEvent gives the right edge. With 3 columns, a meeting in column 1 spanning 2 gets Left
     * 1/3 and Right 3/3 = 1.0. numColumns is a float so these divisions are not truncated to 0.
     */
    private void packEvents(List<List<Meeting>> columns) {
        float numColumns = columns.size();
        int iColumn = 0;
        for (int i = 0; i < columns.size(); i++) {
            for (Meeting meeting : columns.get(i)) {
                int colSpan = ExpandEvent(meeting, iColumn, columns);
                meeting.Left = iColumn / numColumns;
                meeting.Right = (iColumn + colSpan) / numColumns;
            }
            // Incremented per column, not per meeting, so every meeting in a column shares its
            // left edge.
            iColumn++;
        }
    }

    /**
     * How many columns the meeting spans: its own plus each free column to its right, up to the
     * first column holding a meeting it collides with.
     */
    int ExpandEvent(Meeting ev, int iColumn, List<List<Meeting>> columns) {
        int colSpan = 1;

        for (int i = iColumn + 1; i < columns.size(); i++) {
            for (Meeting meeting : columns.get(i)) {
                if (collidesWith(ev, meeting)) return colSpan;
            }
            colSpan++;
        }
        return colSpan;
    }

    /**
     * Missing ends come from the parsed duration of a recurring meeting; a meeting that is not
     * recurring ends at its start. Only the listed interval relations count as a collision.
     */
    private boolean collidesWith(Meeting ev, Meeting other) {

        Long recurringFix = 0l;
        Long recurringFix2 = 0l;

        if(ev.isRecurring()){
            recurringFix = DurationFormat.getInstance().parse(ev.getDuration());
        }
        if(other.isRecurring()){
            recurringFix2 = DurationFormat.getInstance().parse(other.getDuration());
        }

        TemporalInterval currentTemporalInterval = new TemporalInterval(ev.getStart(), (ev.getEnd() != null ? ev.getEnd() : ev.getStart() + recurringFix));
        TemporalInterval previousTemporalInterval = new TemporalInterval(other.getStart(), (other.getEnd() != null ? other.getEnd() : other.getStart() + recurringFix2));

        // The before and meets relations are left out in both directions, so meetings that lie
        // apart or sit end-to-start do not count as colliding.
        return (
                    (currentTemporalInterval.equals(previousTemporalInterval) ||
                    currentTemporalInterval.during(previousTemporalInterval)||
                    currentTemporalInterval.duringInverse(previousTemporalInterval)||
                    currentTemporalInterval.starts(previousTemporalInterval)||
                    currentTemporalInterval.startsInverse(previousTemporalInterval)||
                    currentTemporalInterval.finishes(previousTemporalInterval)||
                    currentTemporalInterval.finishesInverse(previousTemporalInterval)||
                    currentTemporalInterval.overlaps(previousTemporalInterval)||
                    currentTemporalInterval.overlapsInverse(previousTemporalInterval))
        );
    }
}
