/*
 * Shows each item of a BucketAdapter as a draggable child of a DragLinearLayout and turns taps and
 * long presses on those children into item events. setAdapter registers an observer and builds the
 * children. Later change notifications rebind or trim the children in place, and invalidation
 * clears them. Each FloObjectView child holds its current index in its position field, which the
 * shared click listeners read and forward to every registered BucketListener.
 */
package se.elvavia.android.bucket;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.adapters.BucketAdapter;
import se.elvavia.android.interfaces.BucketListener;
import se.elvavia.android.timelinev2.FloObjectView;

public class BucketView extends DragLinearLayout {

    private final static String TAG = BucketView.class.getSimpleName();
    private BucketAdapter adapter;
    private BucketItemClickListener bucketItemClickListener = new BucketItemClickListener();
    private BucketItemLongClickListener bucketItemLongClickListener = new BucketItemLongClickListener();
    /**
     * Keeps the children in step with the adapter: a change rebinds them in place, while
     * invalidation drops all of them until the next change or setAdapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshViewsFromAdapter();
        }

        @Override
        public void onInvalidated() {
            removeAllViews();
        }
    };
    private List<BucketListener> listeners = new ArrayList<>();

    public BucketView(Context context) {
        super(context);
    }

    public BucketView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BucketAdapter getAdapter() {
        return adapter;
    }

    /**
     * The observer comes off the previous adapter first, so that adapter's notifications can no
     * longer rebuild this view; a null adapter leaves the view empty.
     */
    public void setAdapter(BucketAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
        }
        initViewsFromAdapter();
    }

    protected void initViewsFromAdapter() {
        removeAllViews();

        if (adapter == null) {
            return;
        }

        // Each view is built fresh, with no convertView, and passed as both child and drag handle,
        // so the whole item drags; only FloObjectView items get a position and the click
        // listeners.
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, this);
            if (v instanceof FloObjectView) {
                ((FloObjectView) v).position = i;
                v.setOnClickListener(bucketItemClickListener);
                v.setOnLongClickListener(bucketItemLongClickListener);
            }
            addDragView(v, v);
        }
    }

    /**
     * Reuses children by index: with 5 children and 3 items, items 0 to 2 rebind into the first
     * three children and removeViews(3, 2) drops the rest; with 7 items, all 5 rebind and items 5
     * and 6 are appended.
     */
    protected void refreshViewsFromAdapter() {
        final int childCount = getChildCount();
        final int adapterSize = adapter.getCount();
        final int reuseCount = Math.min(childCount, adapterSize);
        int i;
        for (i = 0; i < reuseCount; i++) {
            // The adapter is expected to fill the passed child and return it as a FloObjectView;
            // the returned view is not re-added, and resetting position keeps clicks reporting the
            // current index.
            final View convertView = adapter.getView(i, getChildAt(i), this);
            ((FloObjectView) convertView).position = i;
        }
        if (childCount < adapterSize) {
            for (i = childCount; i < adapterSize; i++) {
                final View convertView = adapter.getView(i, null, this);
                if (convertView instanceof FloObjectView) {
                    ((FloObjectView) convertView).position = i;
                    convertView.setOnClickListener(bucketItemClickListener);
                    convertView.setOnLongClickListener(bucketItemLongClickListener);
                }
                addDragView(convertView, convertView);
            }
        } else if (childCount > adapterSize) {
            removeViews(adapterSize, childCount - adapterSize);
        }
    }

    /**
     * Gives views added some other way the same handling; the listeners act only on FloObjectView
     * instances.
     */
    public void registerListenersForItem(View view) {
        view.setOnClickListener(bucketItemClickListener);
        view.setOnLongClickListener(bucketItemLongClickListener);
    }

    /**
     * A listener equal to one already present is skipped, so each is notified once per event.
     */
    public void addListener(BucketListener listener) {
        boolean addListener = true;
        for( BucketListener l : listeners ) {
            if( l.equals(listener))
                addListener = false;
        }

        if (addListener) {
            listeners.add(listener);
        }
    }

    public void removeListener(BucketListener listener) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(listener);
        }
    }

    /**
     * Returning true consumes the long press so Android delivers no click after it; other views
     * return false.
     */
    private class BucketItemLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Log.d(TAG, "onLongClick!");
            if (v instanceof FloObjectView) {
                int position = ((FloObjectView) v).position;
                Log.e("DEV", "BucketItemLongClickListener - " + ((FloObjectView) v).position );
                sendItemLongClickEvent(v, position);
                return true;
            }
            return false;
        }
    }

    private class BucketItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v instanceof FloObjectView) {
                int position = ((FloObjectView) v).position;
                sendItemClickEvent(position);
            }
        }
    }

    private void sendItemLongClickEvent(View view, int position) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).bucketItemLongClicked(view, position);
            }
        }
    }

    private void sendItemClickEvent(int position) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).bucketItemClicked(position);
            }
        }
    }
}
