/*
 * Keeps a pool of child views in a TimelineView for adapter items whose timestamp lies within 30
 * hours of the view's focus time, reusing views per view type. Each refresh counts the in-range
 * items per type. It then moves surplus active views to a spare list, or fills shortfalls from the
 * spare list and then from new adapter views. Finally it binds each in-range item to the next
 * active view of its type. Spare views stay attached but get zero-size layout parameters. View
 * types must be 0, 1 or 2, matching the three preallocated lists and counters.
 */
package se.elvavia.android.timelinev2;

import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.elvavia.android.adapters.TimelineAdapter;
import se.elvavia.android.interfaces.TimelineObject;

@Deprecated
public class TimelineRecycler {
  private static final String TAG = TimelineRecycler.class.getSimpleName();
  /**
   * Sizes the counter array, and setup creates one active list and one spare list per type.
   */
  private static final int TYPES_COUNT = 3;
  private TimelineView timelineView;
  private TimelineAdapter adapter;
  private ColumnLayouter columnLayouter;
  private TimelineView.TimelineItemClickListener timelineItemClickListener;
  private TimelineView.TimelineItemLongClickListener timelineItemLongClickListener;
  /**
   * Inclusive bounds of the window of timestamps whose items get views.
   */
  long minTimestamp;
  long maxTimestamp;
  /**
   * Per type, the active cache holds views bound to in-range items and the sparse cache holds
   * spare views kept for reuse.
   */
  private SparseArray<List<View>> typedActiveViewsCache = new SparseArray<>();
  private SparseArray<List<View>> typedSparseViewsCache = new SparseArray<>();
  int[] activeTypeCounters = new int[TYPES_COUNT];

  public TimelineRecycler(TimelineView timelineView, TimelineAdapter adapter, ColumnLayouter columnLayouter,
                          TimelineView.TimelineItemClickListener timelineItemClickListener,
                          TimelineView.TimelineItemLongClickListener timelineItemLongClickListener) {
    this.timelineView = timelineView;
    this.adapter = adapter;
    this.columnLayouter = columnLayouter;
    this.timelineItemClickListener = timelineItemClickListener;
    this.timelineItemLongClickListener = timelineItemLongClickListener;
    setup();
  }

  private void setup() {
    for (int type = 0; type < activeTypeCounters.length; type++) {
      typedActiveViewsCache.put(type, new ArrayList<View>());
      typedSparseViewsCache.put(type, new ArrayList<View>());
    }
  }

  private void calculateRange(long focusTime) {
    // 30 hours is 108,000,000 ms, so the window spans 60 hours centred on the focus time.
    long rangeOffset = TimeUnit.HOURS.toMillis(30);
    minTimestamp = focusTime - rangeOffset;
    maxTimestamp = focusTime + rangeOffset;
  }

  private void resetActiveTypeCounters() {
    for (int i = 0; i < activeTypeCounters.length; i++) {
      activeTypeCounters[i] = 0;
    }
  }

  private void calculateActiveCounters() {
    resetActiveTypeCounters();
    for (int i = 0; i < adapter.getCount(); i++) {
      int type = adapter.getItemViewType(i);
      TimelineObject timelineObject = adapter.getItem(i);
      if (inRange(timelineObject)) {
        activeTypeCounters[type] += 1;
      }
    }
  }

  private boolean inRange(TimelineObject timelineObject) {
    return timelineObject.getTimestamp() >= minTimestamp && timelineObject.getTimestamp() <= maxTimestamp;
  }

  private void refreshActiveViews() {
    calculateActiveCounters();
    for (int type = 0; type < activeTypeCounters.length; type++) {
      refreshActiveViewsOfType(type);
    }
  }

  private void refreshActiveViewsOfType(int type) {
    List<View> activeSingleTypeViews = typedActiveViewsCache.get(type);
    List<View> sparseSingleTypeViews = typedSparseViewsCache.get(type);
    // Surplus views move from the front of the active list to the spare list. For example, 5
    // active views with 3 needed moves 2.
    if (activeSingleTypeViews.size() > activeTypeCounters[type]) {
      int dif = activeSingleTypeViews.size() - activeTypeCounters[type];
      for (int i = 0; i < dif; i++) {
        sparseSingleTypeViews.add(activeSingleTypeViews.remove(0));
      }
    } else if (activeSingleTypeViews.size() < activeTypeCounters[type]) {
      int dif = activeTypeCounters[type] - activeSingleTypeViews.size();
      for (int i = 0; i < dif; i++) {
        if (sparseSingleTypeViews.size() > 0) {
          activeSingleTypeViews.add(sparseSingleTypeViews.remove(0));
        }
      }
      if (activeSingleTypeViews.size() < activeTypeCounters[type]) {
        int dif2 = activeTypeCounters[type] - activeSingleTypeViews.size();
        for (int i = 0; i < dif2; i++) {
          // The counter is above zero, so an item of this type exists and firstPositionOfType
          // never returns -1 here. The new view is rebound to its real item during positioning.
          View convertView = adapter.getView(firstPositionOfType(type), null, timelineView);
          activeSingleTypeViews.add(convertView);
          timelineView.addView(convertView, timelineView.getChildCount());
        }
      }
    }
  }

  private int firstPositionOfType(int type) {
    for (int i = 0; i < adapter.getCount(); i++) {
      int viewType = adapter.getItemViewType(i);
      if (viewType == type) {
        return i;
      }
    }
    return -1;
  }

  private void refreshActiveViewsPosition() {
    // The range must be set before refreshActiveViews counts items. The counters are then reset so
    // they act as next-view indexes per type.
    calculateRange(timelineView.getFocusTime());
    refreshActiveViews();
    resetActiveTypeCounters();
    for (int i = 0; i < adapter.getCount(); i++) {

      TimelineObject timelineObject = adapter.getItem(i);

      if (inRange(timelineObject)) {
        int type = adapter.getItemViewType(i);
        // After refreshActiveViews, each active list holds exactly as many views as there are
        // in-range items of its type, so this index stays within bounds.
        View convertView = typedActiveViewsCache.get(type).get(activeTypeCounters[type]++);
        convertView = adapter.getView(i, convertView, timelineView);
        if (convertView instanceof FloObjectView) {
          ((FloObjectView) convertView).position = i;
          convertView.setOnClickListener(timelineItemClickListener);
          convertView.setOnLongClickListener(timelineItemLongClickListener);
        }
        timelineView.setMarginsForObject(convertView, timelineObject);
        columnLayouter.LayoutEvents(adapter);
      }
    }
  }

  /**
   * Spare views remain children of the timeline but get zero size and margins, so they take no
   * space until reused.
   */
  private void hideSparseViews() {
    for (int type = 0; type < TYPES_COUNT; type++) {
      for (View convertView : typedSparseViewsCache.get(type)) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
        layoutParams.setMargins(0, 0, 0, 0);
        convertView.setLayoutParams(layoutParams);
      }
    }
  }

  /**
   * Positions and binds the active views first, then hides whatever ended up in the spare lists.
   */
  public void refreshViewsFromAdapter() {
    refreshActiveViewsPosition();
    hideSparseViews();
  }
}
