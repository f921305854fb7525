/*
 * Shows a day's all-day items from an AllDayAdapter as children of a grid with at most five rows,
 * adding a column for each further five items. Setting an adapter registers a data-set observer,
 * so later changes rebuild every child and invalidation clears them. Each child that is a
 * FloObjectView gets its adapter index stamped on it, along with shared click and long-click
 * listeners. Those listeners turn a tap into a call on every registered AllDayListener with that
 * index. A timestamp for the day can be stored and read back alongside.
 */
package se.elvavia.android.timelinev2;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.adapters.AllDayAdapter;
import se.elvavia.android.interfaces.AllDayListener;

public class AllDayEventsView extends GridLayout
{
  private static final String TAG = AllDayEventsView.class.getSimpleName();
  /**
   * Single click and long-click listener instances are shared by every item view, and they read
   * the item index from the view itself.
   */
  private AllDayItemClickListener allDayItemClickListener = new AllDayItemClickListener();
  private AllDayItemLongClickListener allDayItemLongClickListener = new AllDayItemLongClickListener();
  /**
   * Registered callbacks. addListener keeps equal entries out, and events reach them in
   * registration order.
   */
  private List<AllDayListener> listeners = new ArrayList<AllDayListener>();
  /**
   * Rows per grid column. Item counts beyond this add columns.
   */
  private static final int MAX_ROWS = 5;
  private AllDayAdapter adapter;
  private long dayTimestamp;

  public AllDayEventsView(Context context)
  {
    super(context);
  }

  public AllDayEventsView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public AllDayAdapter getAdapter()
  {
    return adapter;
  }

  public void setAdapter(AllDayAdapter adapter)
  {
    // Detach from the previous adapter first, so its later changes no longer rebuild this view.
    if(this.adapter != null){
      this.adapter.unregisterDataSetObserver(observer);
    }
    this.adapter = adapter;
    if(this.adapter != null) {
      this.adapter.registerDataSetObserver(observer);
    }
    // Rebuild even when the new adapter is null, which leaves the grid empty with zero rows and
    // columns.
    initViewsFromAdapter();
  }

  /**
   * Discards every child and asks the adapter for a fresh view per position, with no convertView
   * to reuse.
   */
  protected void initViewsFromAdapter() {
    removeAllViews();
    setColumnsAndRows(adapter != null ? adapter.getCount() : 0);
    View v;
    if(adapter != null) {
      for (int i = 0; i < adapter.getCount(); i++) {
        v = adapter.getView(i, null, this);
        // Only FloObjectViews can carry their index, so other views are added without click
        // handling.
        if (v instanceof FloObjectView) {
          ((FloObjectView) v).position = i;
          v.setOnClickListener(allDayItemClickListener);
          v.setOnLongClickListener(allDayItemLongClickListener);
        }
        addView(v);
      }
    }
  }

  /**
   * Requires an adapter to be set. Existing children are passed back as convertView for the first
   * min(children, items) positions, and then missing views are appended or surplus ones are
   * removed from the end. For example, 4 children and 2 items removes the children at indexes 2
   * and 3.
   */
  protected void refreshViewsFromAdapter() {
    int childCount = getChildCount();
    int adapterSize = adapter.getCount();
    int reuseCount = Math.min(childCount, adapterSize);
    View v;
    for(int i = 0; i < reuseCount; i++) {
      v = adapter.getView(i, getChildAt(i), this);
    }
    setColumnsAndRows(adapter.getCount());
    if(childCount < adapterSize){
      for(int i = childCount; i < adapterSize; i++) {
        v = adapter.getView(i, null, this);
        if (v instanceof FloObjectView) {
          ((FloObjectView) v).position = i;
          v.setOnClickListener(allDayItemClickListener);
          v.setOnLongClickListener(allDayItemLongClickListener);
        }
        addView(v);
      }
    } else if (childCount > adapterSize){
      removeViews(adapterSize, childCount-adapterSize);
    }
  }

  /**
   * Rows are capped at MAX_ROWS and columns grow in steps of five items, using float division so
   * the ceiling rounds up. For example, 7 items give 5 rows and ceil(1.4) = 2 columns, and 0 items
   * give 0 rows and 0 columns.
   */
  private void setColumnsAndRows(int count) {
    int rows = count <= MAX_ROWS ? count : MAX_ROWS;
    int cols = (int) Math.ceil((float) count / (float) MAX_ROWS);
    setColumnCount(cols);
    setRowCount(rows);
  }

  private LayoutParams getSpec(int index) {
    int row = index % MAX_ROWS;
    int col = index / MAX_ROWS;
    LayoutParams lp = new LayoutParams();
    lp.rowSpec = spec(row, 1);
    lp.columnSpec = spec(col, 1);
    return lp;
  }

  /**
   * onChanged rebuilds every child from scratch, while onInvalidated only clears them and leaves
   * the row and column counts as they were.
   */
  private final DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      initViewsFromAdapter();
    }

    @Override
    public void onInvalidated() {
      removeAllViews();
    }
  };

  public long getDayTimestamp() {
    return dayTimestamp;
  }

  public void setDayTimestamp(long dayTimestamp) {
    this.dayTimestamp = dayTimestamp;
  }

  /**
   * Adds the listener only if no registered one equals it, so adding the same listener twice still
   * delivers each event once.
   */
  public void addListener(AllDayListener listener){
    boolean addListener = true;
    for(AllDayListener l : listeners){
      if(l.equals(listener))
        addListener = false;
    }
    if(addListener)
      listeners.add(listener);
  }

  public void removeListener(AllDayListener listener){
    if(listeners != null && listeners.size() > 0){
      listeners.remove(listener);
    }
  }

  private void sendItemLongClickEvent(View view, int position){
    if(listeners != null && listeners.size() > 0){
      for(int i =0; i < listeners.size(); i++){
        listeners.get(i).allDayItemLongClicked(view, position);
      };
    }
  }

  private void sendItemClickEvent(int position){
    if(listeners != null && listeners.size() > 0){
      for(int i =0; i < listeners.size(); i++){
        listeners.get(i).allDayItemClicked(position);
      };
    }
  }

  /**
   * Returns true only for FloObjectViews, consuming the long press after the listeners are told.
   * Other views report it as unhandled.
   */
  private class AllDayItemLongClickListener implements OnLongClickListener
  {
    @Override
    public boolean onLongClick(View v)
    {
      Log.d(TAG, "onLongClick!");
      boolean handled = false;
      if (v instanceof FloObjectView)
      {
        int position = ((FloObjectView) v).position;
        sendItemLongClickEvent(v, position);
        handled = true;
      }
      return handled;
    }
  }

  private class AllDayItemClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
          if (v instanceof FloObjectView) {
            int position = ((FloObjectView) v).position;
            sendItemClickEvent(position);
          }
        }
      }
}
