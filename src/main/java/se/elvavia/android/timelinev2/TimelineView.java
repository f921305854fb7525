/*
 * Shows TimelineAdapter items as children of a RelativeLayout, each placed by top and left margins
 * computed from its timestamp's distance to focusTime at hourHeight pixels per hour. dispatchDraw
 * paints the hour grid and labels, then the children, and then, when now lies below the top edge,
 * a shade and label for the current time. Touches on empty space drive a GestureDetector whose
 * scrolls and flings change offset, shift child top margins by the same amount and derive
 * focusTime again from offset and the clock. setFocusTime then notifies TimelineListeners of
 * focus, month, day and hour changes. A pinch switches hourHeight between two sizes and rebuilds
 * the children.
 */
package se.elvavia.android.timelinev2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.elvavia.android.DurationFormat;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.adapters.TimelineAdapter;
import se.elvavia.android.interfaces.TimelineListener;
import se.elvavia.android.interfaces.TimelineObject;
import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.Todo;

/**
 * Two pieces of state drive everything else: focusTime, the instant drawn at y = defaultOffset,
 * and offset, the accumulated scroll in pixels from which focusTime is computed.
 */
public class TimelineView extends RelativeLayout implements View.OnLongClickListener {
    private static final String TAG = TimelineView.class.getSimpleName();
    /**
     * Side markers passed from onLongPress to sendLongPressEvent, which compares against them to
     * pick the left or right listener callback.
     */
    private static final int LEFT = 345;
    private static final int RIGHT = 567;
    private Paint currentTimePaint;

    private TimelineAdapter adapter;
    /**
     * Views grouped by adapter view type; refreshViewsFromAdapter takes views from the previous
     * map, oldest first, to pass back as convertView.
     */
    private SparseArray<List<View>> typedViewsCache = new SparseArray<List<View>>();
    /**
     * One shared instance of each listener is attached to every FloObjectView child.
     */
    private TimelineItemClickListener timelineItemClickListener = new TimelineItemClickListener();
    private TimelineItemLongClickListener timelineItemLongClickListener = new TimelineItemLongClickListener();
    private Paint textPaint;
    private Paint textPaintSmall;
    private Paint dragTimePaint;
    private float dragTimeYOffset;
    private Paint linePaintDark;
    private Paint linePaintBright;
    private Paint shadowOverlayPaint;

    /**
     * When true, dispatchDraw draws dragTimeText at x = rightLineOffset with baseline
     * dragTimeYOffset, before the children.
     */
    private boolean drawDragtime = false;

    private String dragTimeText = "";
    /**
     * Y coordinate of focusTime; setupView and toggleTwelveHourMode set it equal to hourHeight,
     * which getTimestampDiffFromCoordinate and scrollToTimestamp depend on.
     */
    private int defaultOffset;
    /**
     * Pixels per hour; read from the value FloUtils.Device stores, which toggleTwelveHourMode also
     * writes.
     */
    private int hourHeight;
    private int lastFocusTimeHour;
    private int lastFocusDay;
    private int lastFocusMonth;

    /** Ratio of the width right of the hour column that meeting objects take up. */
    public static final float MEETING_FRACTION = 0.58f;
    /** Ratio of the width right of the hour column that todo objects take up. */
    public static final float TODO_FRACTION = 0.42f;
    /** X position where the shadow overlay over past time starts. */
    private float shadowXOffset;
    /**
     * Like shadowXOffset this is the hour column width: grid lines start here and the labels are
     * centered in the column to its left.
     */
    private int rightLineOffset;
    private Resources resources;
    private ColumnLayouter columnLayouter;

    /**
     * Formatters for the hour labels in 24- and 12-hour form, the AM/PM marker and the
     * current-time label; FloActivity.IS_24_HOUR_FORMAT picks between them at draw time.
     */
    private SimpleDateFormat sdf24 = new SimpleDateFormat("H");
    private SimpleDateFormat sdf12 = new SimpleDateFormat("h");
    private SimpleDateFormat sdfampm = new SimpleDateFormat("a");
    private SimpleDateFormat sdfCur24 = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat sdfCur12 = new SimpleDateFormat("h:mm");

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector timelineGestureDetector;
    /**
     * Runs flings and programmatic scrolls; its Y value is what offset follows step by step in
     * computeScroll.
     */
    private Scroller mScroller;

    /**
     * Accumulated scroll in pixels; larger values put focusTime further before now, by offset /
     * hourHeight hours.
     */
    private int offset;

    /**
     * Instant drawn at y = defaultOffset; every vertical position is derived from the distance to
     * it.
     */
    private long focusTime;

    /**
     * The focus time as of the last focus change.
     */
    private long lastFocusTime;

    /**
     * Data changes rebuild all children through refreshViewsFromAdapter, reusing old views of the
     * same type; invalidation is ignored.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshViewsFromAdapter();
        }

        public void onInvalidated() {
        }
    };

    public TimelineView(Context context) {
        super(context);
        setupView(context, null, 0);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs, 0);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context, attrs, defStyle);
    }

    /**
     * Shared by all three constructors. Paints, dimensions and hourHeight are set up before
     * setFocusTime and before any adapter layout, since getVerticalOffset reads hourHeight and
     * defaultOffset.
     */
    private void setupView(Context context, AttributeSet attrs, int defStyle) {
        setLongClickable(true);

        linePaintDark = new Paint();
        linePaintDark.setColor(Color.parseColor("#80000000"));
        linePaintDark.setStrokeWidth(1f);

        linePaintBright = new Paint();
        linePaintBright.setColor(Color.parseColor("#80ffffff"));
        linePaintBright.setStrokeWidth(1f);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#eeeeee"));
        textPaint.setTextSize(FloUtils.spToPx(context, 10));

        textPaintSmall = new Paint();
        textPaintSmall.setColor(Color.parseColor("#eeeeee"));
        textPaintSmall.setTextSize(FloUtils.spToPx(context, 8));

        dragTimePaint = new Paint();
        dragTimePaint.setColor(Color.parseColor("#eeeeee"));
        dragTimePaint.setTextSize(FloUtils.spToPx(context, 10));

        resources = getContext().getResources();

        currentTimePaint = new Paint();
        currentTimePaint.setStrokeWidth(2f);

        currentTimePaint.setColor(resources.getColor(R.color.primary));
        currentTimePaint.setTextSize(FloUtils.spToPx(context, 8));

        shadowOverlayPaint = new Paint();
        shadowOverlayPaint.setColor(resources.getColor(R.color.shadow_transparent));

        shadowXOffset = resources.getDimensionPixelSize(R.dimen.hour_container_width);
        rightLineOffset = resources.getDimensionPixelSize(R.dimen.hour_container_width);

        columnLayouter = new ColumnLayouter(context);

        // Read from a stored value, so a size chosen by toggleTwelveHourMode carries over to new
        // instances.
        hourHeight = FloUtils.Device.getTimelineHourLength(context.getApplicationContext());

        defaultOffset = hourHeight;
        // listeners is already an empty list here, so this first call notifies nobody but does set
        // lastFocusTime.
        setFocusTime(System.currentTimeMillis());

        // The detectors are created here, so onTouchEvent and onInterceptTouchEvent can use them
        // from the first touch.
        mScroller = new Scroller(getContext());
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        timelineGestureDetector = new GestureDetector(getContext(), new TimelineGestureDetector());
    }

    public void setupRecycler() {
        // NOOP
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Moves the data observer from the old adapter to the new one and builds fresh children with
     * no view reuse. A null adapter leaves the view with no children.
     */
    public void setAdapter(TimelineAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (this.adapter != null)
            this.adapter.registerDataSetObserver(observer);

        initViewsFromAdapter();
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
    }

    protected void initViewsFromAdapter() {
        typedViewsCache.clear();
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, this);
                // Only FloObjectView children get a position and the click listeners; other views
                // are placed but send no item events.
                if (view instanceof FloObjectView) {
                    ((FloObjectView) view).position = i;
                    view.setOnClickListener(timelineItemClickListener);
                    view.setOnLongClickListener(timelineItemLongClickListener);
                }
                addToTypesMap(adapter.getItemViewType(i), view, typedViewsCache);
                // Called on every iteration, before setMarginsForObject, which reads the meeting's
                // Left and Right fractions.
                columnLayouter.LayoutEvents(adapter);
                setMarginsForObject(view, adapter.getItem(i));
                addView(view, i);
            }
        }
    }

    /**
     * Same layout as initViewsFromAdapter, but each item gets an old view of its type as
     * convertView, taken in the old order; views not reused are dropped with the old map. There is
     * no null check on adapter, so this may only run once an adapter is set.
     */
    protected void refreshViewsFromAdapter() {
        SparseArray<List<View>> typedViewsCacheCopy = typedViewsCache;
        typedViewsCache = new SparseArray<List<View>>();
        removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);

            // Null when no old view of this type remains, in which case the adapter creates a new
            // one.
            View convertView = shiftCachedViewOfType(type, typedViewsCacheCopy);
            convertView = adapter.getView(i, convertView, this);
            if (convertView instanceof FloObjectView) {
                ((FloObjectView) convertView).position = i;
                convertView.setOnClickListener(timelineItemClickListener);
                convertView.setOnLongClickListener(timelineItemLongClickListener);
            }
            addToTypesMap(type, convertView, typedViewsCache);

            columnLayouter.LayoutEvents(adapter);
            setMarginsForObject(convertView, adapter.getItem(i));
            addView(convertView, i);
        }
    }

    /**
     * Truncates to the start of the hour in the default time zone: 10:59:30 becomes 10:00:00.
     */
    private static long getNearestHourFromTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Shades from the top down to one pixel above the current-time line, i.e. all time before now,
     * starting at the hour column's right edge, then draws the line and the time label centered in
     * the hour column. dispatchDraw calls it after the children, so shade and label sit on top of
     * them; timestamp is not read.
     */
    private void drawShadowOverlay(Canvas canvas, int timeOffset, long timestamp, Rect currentTimeRect, String currentTimeText, Rect currentAmpmRect, String currentAmpmText) {
        final int rectHeight = timeOffset - 1;
        canvas.drawRect(shadowXOffset,
                0,
                getWidth(),
                rectHeight,
                shadowOverlayPaint);

        canvas.drawLine(shadowXOffset, timeOffset, getWidth(), timeOffset, currentTimePaint);

        if (FloActivity.IS_24_HOUR_FORMAT) {
            canvas.drawText(currentTimeText,
                    (shadowXOffset / 2) - currentTimeRect.exactCenterX(),
                    currentTimeRect.height() / 2 + timeOffset,
                    currentTimePaint);
        } else {
            // Taken before the getTextBounds call below overwrites currentTimeRect; the AM/PM text
            // goes one label height below the line.
            int bottomOffset = currentTimeRect.height();
            canvas.drawText(currentTimeText,
                    (shadowXOffset / 2) - currentTimeRect.exactCenterX(),
                    timeOffset,
                    currentTimePaint);

            currentTimePaint.getTextBounds(currentAmpmText, 0, currentAmpmText.length(), currentTimeRect);

            canvas.drawText(currentAmpmText,
                    (shadowXOffset / 2) - currentAmpmRect.exactCenterX(),
                    timeOffset + bottomOffset,
                    currentTimePaint);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final long currentTime = System.currentTimeMillis();
        // The grid starts at the whole hour two hours before focus and has 14 rows: with focus
        // 10:20 the rows run 08:00 to 21:00, and with hourHeight and defaultOffset both 100 the
        // 08:00 row sits at y = 100 - 233 = -133, above the top edge.
        final long nearestHour = getNearestHourFromTimestamp(focusTime - TimeUnit.HOURS.toMillis(2));
        Rect lastDrawnHourRect = new Rect();
        Rect lastDrawnHourRectWithOffset = new Rect();
        Rect lastDrawnAmPmRect = new Rect();
        Rect lastDrawnAmPmRectWithOffset = new Rect();

        Rect currentTimeRect = new Rect();
        Rect currentTimeRectWithOffset = new Rect();
        // Y of the current time; it places the shade and is used to hide hour labels that would
        // collide with the current-time label.
        int lineYOffset = getVerticalOffset(currentTime);
        final String currentTimeText = (FloActivity.IS_24_HOUR_FORMAT ? sdfCur24 : sdfCur12).format(new Date(currentTime));
        currentTimePaint.getTextBounds(currentTimeText, 0, currentTimeText.length(), currentTimeRect);
        currentTimeRectWithOffset.set(currentTimeRect);
        currentTimeRectWithOffset.offset(0, lineYOffset);

        // Measured in both formats, but only the 12-hour branches draw it.
        Rect currentAmpmRect = new Rect();
        Rect currentAmpmRectWithOffset = new Rect();
        final String currentAmpmText = sdfampm.format(new Date(currentTime));
        currentTimePaint.getTextBounds(currentAmpmText, 0, currentAmpmText.length(), currentAmpmRect);
        currentAmpmRectWithOffset.set(currentAmpmRect);
        currentAmpmRectWithOffset.offset(0, lineYOffset);

        for (int i = 0; i < 14; i++) {
            final long hourTimestamp = nearestHour + TimeUnit.HOURS.toMillis(i);
            final int y = getVerticalOffset(hourTimestamp);
            // Each hour row is a dark line with a bright line one pixel below, starting at the
            // hour column's right edge.
            canvas.drawLine(rightLineOffset, y, getWidth(), y, linePaintDark);
            canvas.drawLine(rightLineOffset, y + 1, getWidth(), y + 1, linePaintBright);

            if (FloActivity.IS_24_HOUR_FORMAT) {
                String hourText = sdf24.format(new Date(hourTimestamp));
                textPaint.getTextBounds(hourText, 0, hourText.length(), lastDrawnHourRect);
                lastDrawnHourRectWithOffset.set(lastDrawnHourRect);
                lastDrawnHourRectWithOffset.offset(0, y);

                // Intersect with the "current time"-rect.
                if (!lastDrawnHourRectWithOffset.intersect(currentTimeRectWithOffset)) {
                    // The baseline is half the text height below the line, so the label sits
                    // roughly centered on it.
                    canvas.drawText(hourText, (rightLineOffset / 2) - lastDrawnHourRect.exactCenterX(), lastDrawnHourRect.height() / 2 + y, textPaint);
                }
            } else {
                Date currentDate = new Date(hourTimestamp);
                String hourText = sdf12.format(currentDate);
                textPaint.getTextBounds(hourText, 0, hourText.length(), lastDrawnHourRect);
                lastDrawnHourRectWithOffset.set(lastDrawnHourRect);
                lastDrawnHourRectWithOffset.offset(0, y);
                String ampmText = sdfampm.format(currentDate);
                textPaintSmall.getTextBounds(ampmText, 0, ampmText.length(), lastDrawnAmPmRect);
                lastDrawnAmPmRectWithOffset.set(lastDrawnAmPmRect);
                lastDrawnAmPmRectWithOffset.offset(0, y);

                // Intersect with the "current time"-rect.
                if (!lastDrawnHourRectWithOffset.intersect(currentTimeRectWithOffset) &&
                        !lastDrawnHourRectWithOffset.intersect(currentAmpmRectWithOffset) &&
                        !lastDrawnAmPmRectWithOffset.intersect(currentTimeRectWithOffset) &&
                        !lastDrawnAmPmRectWithOffset.intersect(currentAmpmRectWithOffset)) {
                    // In 12-hour mode the hour number's baseline is the line itself, and the
                    // smaller AM/PM text goes one hour-text height below it.
                    int bottomOffset = lastDrawnHourRect.height();
                    canvas.drawText(hourText, (rightLineOffset / 2) - lastDrawnHourRect.exactCenterX(), y, textPaint);
                    canvas.drawText(ampmText, (rightLineOffset / 2) - lastDrawnAmPmRect.exactCenterX(), y + bottomOffset, textPaintSmall);
                }
            }

        }

        // Vertical divider right of the hour column, drawn as the same dark and bright 1 px pair
        // as the hour lines.
        canvas.drawLine(rightLineOffset, 0, rightLineOffset, getHeight(), linePaintDark);
        canvas.drawLine(rightLineOffset + 1, 0, rightLineOffset + 1, getHeight(), linePaintBright);
        // Line at the end of the view.
        canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), linePaintDark);
        canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), linePaintBright);

        // Drawn before super.dispatchDraw, so children can cover the drag label.
        if (drawDragtime) {
            canvas.drawText(dragTimeText, rightLineOffset, dragTimeYOffset, dragTimePaint);
        }
        super.dispatchDraw(canvas);

        // Skipped when now is at or above the top edge, since then no visible part of the timeline
        // is past.
        if (lineYOffset > 0) {
            drawShadowOverlay(canvas, lineYOffset, currentTime, currentTimeRect, currentTimeText, currentAmpmRect, currentAmpmText);
        }

    }

    /**
     * Appends, so within a type the reuse order matches adapter order.
     */
    private static void addToTypesMap(int type, View view, SparseArray<List<View>> typedViewsCache) {
        List<View> singleTypeViews = typedViewsCache.get(type);
        if (singleTypeViews == null) {
            singleTypeViews = new ArrayList<View>();
            typedViewsCache.put(type, singleTypeViews);
        }
        singleTypeViews.add(view);
    }

    /**
     * Removes and returns the oldest view of this type, or null when none is left; removing it
     * keeps a view from being handed out twice.
     */
    private static View shiftCachedViewOfType(int type, SparseArray<List<View>> typedViewsCache) {
        List<View> singleTypeViews = typedViewsCache.get(type);
        if (singleTypeViews != null && singleTypeViews.size() > 0) {
            return singleTypeViews.remove(0);
        }
        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        // View-level long clicks report unhandled; long presses on empty space reach the gesture
        // detector's onLongPress.
        return false;
    }

    public int getHourHeight() {
        return hourHeight;
    }

    /**
     * Changes only hourHeight: defaultOffset and existing children keep their values until
     * something rebuilds them.
     */
    public void setHourHeight(int hourHeight) {
        this.hourHeight = hourHeight;
    }

    public void setMarginsForObject(View convertView, TimelineObject object) {
        int elmWidth = getElementWidth(object);
        int elmHeight = getElementHeight(object);

        int extraTopOffset = getElementTopOffset(convertView, object);
        int bottomOffset = getElementBottomOffset(object);

        elmHeight = elmHeight + bottomOffset;
        int horizontalOffset = getHorizontalOffset(object);
        int verticalOffset = getVerticalOffset(object.getTimestamp(), -extraTopOffset);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(elmWidth, elmHeight);
        if (object instanceof Meeting) {

        } else if (object instanceof Todo) {
            // Align right.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        }

        layoutParams.setMargins(horizontalOffset, verticalOffset, 0, 0);
        convertView.setLayoutParams(layoutParams);
    }

    private int getElementWidth(TimelineObject object) {
        int width = -1;
        int hourContainerWidth = resources.getDimensionPixelSize(R.dimen.hour_container_width);
        if (object instanceof Meeting) {
            Meeting meeting = (Meeting) object;
            int meetingWidth = (int) ((getWidth() - hourContainerWidth) * MEETING_FRACTION);
            width = (int) ((meetingWidth * meeting.Right) - (meetingWidth * meeting.Left));

        } else if (object instanceof Todo) {
            width = (int) ((getWidth() - hourContainerWidth) * TODO_FRACTION);
        }
        return width;
    }

    /**
     * Meetings span from start to end, or from start to start plus the parsed duration when end is
     * null (none when the meeting is not recurring). Everything else wraps its content.
     */
    public int getElementHeight(TimelineObject object) {
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        if (object instanceof Meeting) {
            Long duration = 0l;
            if (((Meeting) object).isRecurring()) {
                duration = DurationFormat.getInstance().parse(((Meeting) object).getDuration());
            }

            // Ninety minutes at hourHeight 100 gives 150 px; a zero or negative span, such as a
            // non-recurring meeting with no end, falls back to this 70dp minimum.
            int minHeight = FloUtils.dpToPx(getContext(), 70);

            height = getLengthInPixels(((Meeting) object).getStart(), ((Meeting) object).getEnd() != null ? ((Meeting) object).getEnd() : ((Meeting) object).getStart() + duration, hourHeight, minHeight);
        }
        return height;
    }

    private int getElementTopOffset(View convertView, TimelineObject object) {
        if (object instanceof Meeting || object instanceof Todo)
            return FloUtils.dpToPx(getContext(), 3);
        return 0;
    }

    private int getElementBottomOffset(TimelineObject object) {
        int offset = 0;
        if (object instanceof Meeting) {
            offset = FloUtils.dpToPx(getContext(), 6);
        } else if (object instanceof Todo) {
        }
        return offset;
    }

    private int getHorizontalOffset(TimelineObject object) {
        int offset = 0;
        if (object instanceof Meeting) {
            Meeting meeting = (Meeting) object;
            int hourContainerWidth = resources.getDimensionPixelOffset(R.dimen.hour_container_width);
            int meetingWidth = (int) ((getWidth() - hourContainerWidth) * MEETING_FRACTION);
            offset = (int) (hourContainerWidth + (meetingWidth * meeting.Left));
        } else if (object instanceof Todo) {
        }
        return offset;
    }

    public int getVerticalOffset(TimelineObject object) {
        return getVerticalOffset(object.getTimestamp(), 0);
    }

    public int getVerticalOffset(long timestamp) {
        return getVerticalOffset(timestamp, 0);
    }

    /**
     * Y of a timestamp: defaultOffset plus its distance from focusTime in hours times hourHeight,
     * plus extraOffset. With both at 100, a timestamp 90 minutes after focus lands at 250; times
     * before focus give smaller or negative values.
     */
    public int getVerticalOffset(long timestamp, int extraOffset) {
        return defaultOffset + getTimeOffset(timestamp) + extraOffset;
    }

    public class TimelineItemLongClickListener implements OnLongClickListener {
        /**
         * Returning true keeps the click listener from also firing for the same press; views that
         * are not FloObjectView are left unhandled.
         */
        public boolean onLongClick(View v) {
            Log.d(TAG, "onLongClick!");

            if (!(v instanceof FloObjectView))
                return false;

            int position = ((FloObjectView) v).position;

            sendItemLongClickEvent(v, position);

            return true;
        }
    }

    public class TimelineItemClickListener implements OnClickListener {
        /**
         * Forwards the adapter position stored on the FloObjectView to the listeners.
         */
        public void onClick(View v) {
            if (!(v instanceof FloObjectView))
                return;

            int position = ((FloObjectView) v).position;

            sendItemClickEvent(position);
        }
    }

    /**
     * onScale runs repeatedly during one pinch; spreading past a factor of 1.1 asks for the
     * resource hour height, and pinching below 0.9 asks for a twelfth of the view height.
     * toggleTwelveHourMode ignores a request for the mode already active, so repeats do nothing.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            if (scale > 1.1f) {
                toggleTwelveHourMode(false);
            } else if (scale < 0.9f) {
                toggleTwelveHourMode(true);
            }

            return true;
        }
    }

    /**
     * Converts a span to pixels with truncation, and only results of 0 or less are replaced by the
     * minimum, so a 5-minute span at hourHeight 100 yields 8 px.
     */
    private int getLengthInPixels(long start, long end, int hourHeight, int minElementHeight) {
        int pixels;

        long length = end - start;
        float hours = (float) length / (1000 * 60 * 60);

        float pixelSections = hours * (hourHeight);

        pixels = (int) pixelSections;
        if (pixels <= 0) {
            pixels = minElementHeight;
        }
        return pixels;
    }

    private int getTimeOffset(long start) {
        return getTimeOffset(start, focusTime);
    }

    /**
     * Drops sub-second milliseconds before scaling: 90 minutes after focus at hourHeight 100 gives
     * 5400 s / 3600 * 100 = 150.
     */
    private int getTimeOffset(long start, long focusTime) {
        long diff = start - focusTime;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return (int) (((float) seconds / 60 / 60) * hourHeight);
    }

    /**
     * true switches from the resource hour height to getHeight() / 12, so twelve hours fill the
     * view; false switches back. Each switch sets defaultOffset to the new height, stores it for
     * later instances, rescales offset and rebuilds all children, which needs an adapter. A
     * request for the current mode changes nothing.
     */
    public void toggleTwelveHourMode(boolean large) {
        boolean doLayout = false;
        int oldHourHeight = hourHeight;
        if (large && (hourHeight == getContext().getResources().getDimensionPixelSize(R.dimen.hour_height_in_timeline))) {
            hourHeight = getHeight() / 12;
            defaultOffset = hourHeight;
            FloUtils.Device.setTimelineHourLength(getContext().getApplicationContext(), hourHeight);
            doLayout = true;
        } else if (!large && (hourHeight != getContext().getResources().getDimensionPixelSize(R.dimen.hour_height_in_timeline))) {
            hourHeight = getContext().getResources().getDimensionPixelSize(R.dimen.hour_height_in_timeline);
            defaultOffset = hourHeight;
            FloUtils.Device.setTimelineHourLength(getContext().getApplicationContext(), hourHeight);
            doLayout = true;
        }
        if (doLayout) {
            // the offset keeps its time from now in the new height
            offset = (int) ((long) offset * hourHeight / oldHourHeight);
            refreshViewsFromAdapter();
        }
    }

    /**
     * Inverse of getVerticalOffset when defaultOffset equals hourHeight: y = 250 at hourHeight 100
     * gives 1.5 hours, 5,400,000 ms after focus, and y = 0 gives one hour before focus.
     */
    public long getTimestampDiffFromCoordinate(int y) {
        int diff = y - hourHeight;
        float hours = (float) diff / hourHeight;

        long millisPerHour = 60 * 60 * 1000;
        long millisDiff = (long) (hours * millisPerHour);

        return millisDiff;
    }

    /**
     * Focus is computed from the wall clock each time, so the same offset gives a later focus as
     * time passes; offset 0 means now, and offset 250 at hourHeight 100 puts focus 2.5 hours
     * before now.
     */
    private void updateFocusTimestampFromOffset(int offset) {
        long systemTime = System.currentTimeMillis();
        float hours = (float) offset / hourHeight;
        long millisDiff = (long) (TimeUnit.HOURS.toMillis(1) * hours);

        setFocusTime(systemTime - millisDiff);
    }

    public long getFocusTime() {
        return focusTime;
    }

    public long getLastFocusTime() {
        return lastFocusTime;
    }

    /**
     * Events fire only when the value differs from lastFocusTime. lastFocusTime is updated
     * after handling so that handleFocusTimeEvents can compare old against new.
     */
    public void setFocusTime(long focusTime) {
        this.focusTime = focusTime;
        // Since focus follows the clock, nearly every scroll step changes it and sends
        // focusTimeChanged.
        if (lastFocusTime != this.focusTime) {
            handleFocusTimeEvents();

            lastFocusTime = focusTime;
        }
    }

    public int getDefaultOffset() {
        return defaultOffset;
    }

    /**
     * Raises the child with id current_time_container and the child tagged shadow above the other
     * children; either may be absent.
     */
    private void bringTimeIndicatorsToFront() {
        View currentTime = findViewById(R.id.current_time_container);
        if (currentTime != null) {
            currentTime.bringToFront();
        }
        View shadow = findViewWithTag("shadow");
        if (shadow != null) {
            shadow.bringToFront();
        }
    }

    /**
     * Sends focusTimeChanged first, then month, day and hour events, comparing calendar fields of
     * lastFocusTime and focusTime. Only field values are compared, so a jump of exactly 24 hours
     * reports a new day but no hour step, and a jump of several hours sends a single hour event.
     * Across midnight, 23:40 on the 5th to 00:10 on the 6th has a lower hour but a higher day and
     * is sent as forward.
     */
    private void handleFocusTimeEvents() {
        sendFocusTimeUpdateEvent();
        Calendar oldFocus = Calendar.getInstance();
        oldFocus.setTimeInMillis(lastFocusTime);

        Calendar newFocus = Calendar.getInstance();
        newFocus.setTimeInMillis(focusTime);

        int oldMonth = oldFocus.get(Calendar.MONTH);
        int newMonth = newFocus.get(Calendar.MONTH);

        if (oldMonth != newMonth) {
            sendNewMonthEvent(newFocus.getTimeInMillis());
        }

        int oldDay = oldFocus.get(Calendar.DAY_OF_MONTH);
        int newDay = newFocus.get(Calendar.DAY_OF_MONTH);

        if (oldDay != newDay) {
            sendNewDayEvent(newFocus.getTimeInMillis());
        }

        int oldHour = oldFocus.get(Calendar.HOUR_OF_DAY);
        int newHour = newFocus.get(Calendar.HOUR_OF_DAY);

        if (newHour > oldHour) {
            // OK, we've scrolled AT LEAST one hour forward...
            if (newDay >= oldDay) {
                sendScrollForwardEvent(newFocus.getTimeInMillis());
            } else {
                sendScrollBackwardEvent(newFocus.getTimeInMillis());
            }
        } else if (newHour < oldHour) {
            // OK, we've scrolled AT LEAST one hour backward...
            if (newDay <= oldDay) {
                sendScrollBackwardEvent(newFocus.getTimeInMillis());
            } else {
                sendScrollForwardEvent(newFocus.getTimeInMillis());
            }
        }
    }

    /**
     * Clears seconds and milliseconds and changes the Calendar passed in. Minutes 0 to 7 past a
     * quarter round down and 8 to 14 round up: 10:37 becomes 10:30, 10:38 becomes 10:45, and 10:53
     * becomes 11:00 as Calendar.add carries into the hour.
     */
    public long roundToNearest15Minutes(Calendar dateTime) {
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MILLISECOND, 0);

        final int unroundedMinutes = dateTime.get(Calendar.MINUTE);
        final int mod = unroundedMinutes % 15;
        dateTime.add(Calendar.MINUTE, mod < 8 ? -mod : (15 - mod));

        return dateTime.getTimeInMillis();
    }

    public Calendar newCalendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Rebinds the item's own view (the item keeps its view type) and puts it back in its place.
     */
    public void notifyItemChanged(int position) {
        // Relies on child index equaling adapter position, as initViewsFromAdapter and
        // refreshViewsFromAdapter leave it. The column layout is computed again for all items, but
        // only this child's margins are reset.
        View v = getChildAt(position);
        removeView(v);

        View convertView = adapter.getView(position, v, this);
        if (convertView instanceof FloObjectView) {
            ((FloObjectView) convertView).position = position;
            convertView.setOnClickListener(timelineItemClickListener);
            convertView.setOnLongClickListener(timelineItemLongClickListener);
        }
        columnLayouter.LayoutEvents(adapter);
        setMarginsForObject(convertView, adapter.getItem(position));
        addView(convertView, position);
    }

    /**
     * Returns true if the x-offset is within the column of meetings;
     */
    public boolean isInMeetingColumn(float x) {
        // Everything left of the meeting column's right edge counts, including the hour column:
        // width 1000 and column 100 give a limit of 622.
        int hourContainerWidth = resources.getDimensionPixelSize(R.dimen.hour_container_width);
        int meetingWidth = (int) ((getWidth() - hourContainerWidth) * MEETING_FRACTION);
        return x <= hourContainerWidth + meetingWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds both detectors and always claims the event, so the rest of the gesture keeps
        // arriving here.
        scaleGestureDetector.onTouchEvent(event);
        timelineGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch inside any child's hit rectangle goes to that child. Otherwise the gesture
        // detector decides: its onDown returns false, so this view takes over only once a later
        // event in the gesture is reported as a scroll or fling.
        boolean consumeEvent = true;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            Rect hitRect = new Rect();
            v.getHitRect(hitRect);
            if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                consumeEvent = false;
                break;
            }
        }
        if (consumeEvent) {
            // If we're (maybe) scrolling, consume event immediately.
            return timelineGestureDetector.onTouchEvent(ev);
        }

        // Otherwise, let the child views handle it.
        return false;
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, offset follows its current Y: diff = offset - currY and
        // doScrolling subtracts it, leaving offset equal to currY and moving children by the same
        // pixels. A SCROLLING_FINISHED local broadcast goes out on each such step, and
        // timelineStopedScrolling is sent each time this is called while the scroller is idle.
        if (mScroller.computeScrollOffset()) {
            final int currY = mScroller.getCurrY();

            final int diff = offset - currY;

            doScrolling(diff);

            postInvalidateOnAnimation();

            final Intent msg = new Intent();
            msg.setAction("SCROLLING_FINISHED");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(msg);
        } else if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineStopedScrolling();
            }
        }
    }

    private class TimelineGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running fling or animated scroll as soon as the finger touches; returning
            // false keeps the down event itself from being intercepted.
            mScroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(TimelineView.this);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A horizontal fling faster than 5000 px/s that is more horizontal than vertical jumps
            // to 7:30 on the previous day for a rightward fling or the next day for a leftward
            // one, not centered. Otherwise the vertical fling's travel is capped each way at
            // velocity / maximum fling velocity times 20000 px, so half the maximum velocity caps
            // it at 10000 px.
            float velocityXPositive = Math.abs(velocityX);
            float velocityYPositive = Math.abs(velocityY);

            if (Math.abs(velocityX) > 5000 && velocityXPositive > velocityYPositive) {
                final Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(focusTime);
                cal.set(Calendar.HOUR_OF_DAY, 7);
                cal.set(Calendar.MINUTE, 30);
                if (velocityX > 0) {
                    cal.add(Calendar.DATE, -1);
                } else {
                    cal.add(Calendar.DATE, 1);
                }
                scrollToTimestamp(cal.getTimeInMillis(), false, true);
            } else {
                int minX = 0;
                int maxX = 0;
                int minY;
                int maxY;

                final float maxFlingVelocity = ViewConfiguration.get(getContext())
                        .getScaledMaximumFlingVelocity();

                final float velocityPercentY = Math.abs(velocityY / maxFlingVelocity);
                final float pixelsPerSecond = 20000;
                final float normalizedVelocityY = velocityPercentY * pixelsPerSecond;
                minY = offset - (int) normalizedVelocityY;
                maxY = offset + (int) normalizedVelocityY;

                mScroller.forceFinished(true);
                // Starts from the current offset, so computeScroll's diffs continue from where the
                // user left off.
                mScroller.fling(0, offset, 0, (int) velocityY, minX, maxX, minY, maxY);
                postInvalidateOnAnimation();
            }
            return true;
        }

        @Override
        public synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is positive when the finger moves up, so offset drops, children move up by
            // the same pixels and focus moves later.
            offset = offset - (int) distanceY;

            updateOffsetForChildren((int) -distanceY);
            updateFocusTimestampFromOffset(offset);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            // Strip to 15-minute sections.
            long timestampDiff = getTimestampDiffFromCoordinate((int) e.getY());
            // Timestamp under the finger: focus plus the distance of this y from the focus row.
            long timestamp = getFocusTime() + timestampDiff;
            timestamp = roundToNearest15Minutes(newCalendar(timestamp));

            // Presses left of 55% of the view width go to timelineLongPressLeft, the rest to
            // timelineLongPressRight.
            if (e.getX() < getWidth() * 0.55) {
                sendLongPressEvent(LEFT, timestamp);
            } else {
                sendLongPressEvent(RIGHT, timestamp);
            }
        }
    }

    /**
     * Shifts the top margins of items and time or hour indicators by deltaOffset while other
     * children stay put; the bottom margin is reset to 0.
     */
    private void updateOffsetForChildren(int deltaOffset) {
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            // Only change margin for timeline items and indicators.
            if (!(v instanceof FloObjectView) && !(v instanceof TimeIndicator) && !(v instanceof HourIndicator))
                continue;

            final LayoutParams params = (LayoutParams) v.getLayoutParams();
            final int top = params.topMargin;
            final int topOffset = top + deltaOffset;

            params.setMargins(params.leftMargin, topOffset, params.rightMargin, 0);
            v.setLayoutParams(params);
        }
    }

    public void backToNow() {
        // Not centered, so the current time lands at the top edge rather than on the focus row.
        scrollToTimestamp(System.currentTimeMillis(), false, true);
    }

    /**
     * Cancels any scroll, then animates over 500 ms, or jumps in one step, so that offset changes
     * by the target's pixel distance from focus; computeScroll applies it. When not centered, the
     * target is moved one hour later, since getTimestampDiffFromCoordinate(0) is minus one hour,
     * so with defaultOffset equal to hourHeight the given timestamp ends at y = 0.
     */
    public void scrollToTimestamp(long timestamp, boolean center, boolean animate) {
        mScroller.forceFinished(true);

        if (!center) {
            long diffFromTop = getTimestampDiffFromCoordinate(0);
            timestamp = timestamp - diffFromTop;
        }

        // Pixels from the focus row to the target: the focus moves by exactly that much.
        final int newY = getVerticalOffset(timestamp, -defaultOffset);
        mScroller.startScroll(0, offset, 0, -newY, animate ? 500 : 0);
        postInvalidateOnAnimation();
    }

    /**
     * Positive dy moves content up and focus later by dy / hourHeight hours; computeScroll is its
     * only caller.
     */
    private synchronized void doScrolling(int dy) {
        offset = offset - dy;

        updateOffsetForChildren(-dy);
        updateFocusTimestampFromOffset(offset);
    }

    /**
     * Public counterpart of doScrolling with the same effect, without synchronization.
     */
    public void doScroll(int dy) {
        offset = offset - dy;

        updateOffsetForChildren(-dy);
        updateFocusTimestampFromOffset(offset);
    }

    /**
     * Creates a new view with no convertView for the first adapter item whose key equals tempKey,
     * or returns null when none matches; the view is not added as a child.
     */
    private View getTempView(String tempKey) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getKey().equals(tempKey)) {
                return adapter.getView(i, null, this);
            }
        }

        return null;
    }

    /**
     * Every send method below notifies listeners in insertion order.
     */
    private List<TimelineListener> listeners = new ArrayList<TimelineListener>();

    /**
     * Skips a listener equal to one already registered, so each is notified once per event.
     */
    public void addListener(TimelineListener listener) {
        boolean addListener = true;

        for (TimelineListener l : listeners) {
            if (l.equals(listener)) {
                addListener = false;
            }
        }

        if (addListener) {
            listeners.add(listener);
        }
    }

    public void removeListener(TimelineListener listener) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(listener);
        }
    }

    /**
     * Reports the field focusTime, already updated by setFocusTime, while lastFocusTime still
     * holds the previous value.
     */
    private void sendFocusTimeUpdateEvent() {
        if (listeners == null || listeners.size() <= 0)
            return;

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).focusTimeChanged(focusTime);
        }
    }

    private void sendNewMonthEvent(long timestamp) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineFocusMonthChanged(timestamp);
            }
        }
    }

    private void sendNewDayEvent(long timestamp) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineFocusDayChanged(timestamp);
            }
        }
    }

    /**
     * Sent at most once per focus change, whatever the number of hours moved.
     */
    private void sendScrollForwardEvent(long focusTime) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineScrolledForwardOneHour(focusTime);
            }
        }
    }

    private void sendScrollBackwardEvent(long focusTime) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineScrolledBackwardOneHour(focusTime);
            }
        }
    }

    private void sendItemLongClickEvent(View v, int position) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineItemLongClicked(v, position);
            }
        }
    }

    private void sendItemClickEvent(int position) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).timelineItemClicked(position);
            }
        }
    }

    /**
     * A side other than LEFT or RIGHT notifies nobody.
     */
    private void sendLongPressEvent(int side, long timestamp) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                if (side == LEFT) {
                    listeners.get(i).timelineLongPressLeft(timestamp);
                } else if (side == RIGHT) {
                    listeners.get(i).timelineLongPressRight(timestamp);
                }
            }
        }
    }
}
