package se.elvavia.android.fragments.weekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.elvavia.android.DurationFormat;
import se.elvavia.android.models.Meeting;

/**
 * Draws the meetings of one day as colored rects, placing intersecting meetings side by side.
 */
public class WeekbarDayView extends FrameLayout {

    private Paint mRectPaint;
    private List<Meeting> meetings;

    /**
     * Only MIN_HOUR_OF_DAY is read in this class; it sets the time drawn at the top edge of the
     * view.
     */
    public static final int  START_HOUR_OF_DAY = 7;
    public static final int START_MIN_OF_DAY = 30;
    public static final int MAX_HOUR_OF_DAY = 18;
    public static final int MIN_HOUR_OF_DAY = 8;
    /**
     * A group that already holds this many rects takes no more, so at most three meetings share a
     * row, each a third of the width.
     */
    private static final int MAX_NO_OF_MEETINGS = 3;

    // Number of minutes covered by the height of the view
    private static final float PIXEL_MINUTES = 600f;

    public WeekbarDayView(Context context) {
        super(context);
        init(null, 0);
    }

    public WeekbarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WeekbarDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        mRectPaint = new Paint();
        mRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // FrameLayout is a ViewGroup and skips onDraw by default; without this call no meeting
        // rect is ever drawn.
        setWillNotDraw(false);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        // Example: a content height of 300 px over 600 minutes gives 0.5 px per minute.
        float pixelPerMinute = contentHeight / PIXEL_MINUTES;

        // used for calculation of x position and width of one meeting rect to draw depending on how many meetings that intersect
        ArrayList<Map> rects = new ArrayList<>();

        // setMeetings must be called before the first draw, because the list is iterated without a
        // null check.
        for (Meeting m : meetings) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(m.getStart());
            // The calendar is moved to 08:00 on the meeting's start day, in the default time zone.
            // A 09:30 start then gives 90 minutes, which is 45 px at 0.5 px per minute.
            calendar.set(Calendar.HOUR_OF_DAY, MIN_HOUR_OF_DAY);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = TimeUnit.MILLISECONDS.toMinutes(m.getStart() - calendar.getTimeInMillis());
            // The duration in minutes. A meeting that starts before 08:00
            // gets a negative start, which is clamped to 0 below, its height cut by as much.
            // A recurring meeting has no end but a duration.
            long duration = TimeUnit.MILLISECONDS.toMinutes(m.getEnd() != null ? m.getEnd() - m.getStart()
                    : DurationFormat.getInstance().parse(m.getDuration()));
            int meetingStart = (int) (start * pixelPerMinute);
            int meetingHeight = (int) (duration  * pixelPerMinute);
            // only draw meetings that have a visible height
            if (meetingHeight > 0) {
                if (meetingStart < 0) {
                    meetingHeight += meetingStart;
                    meetingStart = 0;
                }
                // From here meetingHeight holds the bottom coordinate, not the height.
                meetingHeight += meetingStart;

                Paint newPaint = new Paint(mRectPaint);
                newPaint.setColor(m.getColumnColur());
                RectF meetingrect = new RectF(0, meetingStart, contentWidth, meetingHeight > contentHeight ? contentHeight : meetingHeight);
                boolean intersectFound = false;
                if(rects.size() > 0) {
                    for(Object o : rects) {
                        Map<Paint, RectF> map = (Map<Paint, RectF>) o;
                        Collection<RectF> collection = map.values();
                        // loop through values and see if it intersects
                        for (RectF rectf : collection) {
                            // Rects overlap when each starts before the other ends, edges
                            // included, so rects that only touch share a group.
                            if(meetingrect.top <= rectf.bottom && meetingrect.bottom >= rectf.top) {
                                //has intersects, place the rect in this map; a full group takes
                                // no more, and the meeting is not drawn
                                if (collection.size() < MAX_NO_OF_MEETINGS) {
                                    map.put(newPaint, meetingrect);
                                }
                                intersectFound = true;
                                break;
                            }
                        }
                        if (intersectFound) {
                            break;
                        }
                    }
                }

                if (!intersectFound) {
                    // LinkedHashMap keeps insertion order, which becomes the left-to-right order.
                    // A new Paint per meeting keeps every key distinct.
                    Map<Paint, RectF> rectMap = new LinkedHashMap<>();
                    rectMap.put(newPaint, meetingrect);
                    rects.add(rectMap);
                }

            }

        }

        if(rects.size() > 0) {
            for(Object o : rects) {
                Map<Paint, RectF> rectMap = (Map<Paint, RectF>) o;
                // Integer division, for example 300 px over 3 rects gives 100 px each.
                int rectWidth = contentWidth / rectMap.size();
                float left = 0;
                for(Map.Entry<Paint, RectF> map : rectMap.entrySet()) {
                    Paint p = map.getKey();
                    final RectF rect = map.getValue();
                    // A 2 px inset on each side leaves a 4 px gap between neighbours.
                    rect.right = left + rectWidth - 2;
                    rect.left = left + 2;

                    canvas.drawRect(rect, p);
                    left = left + rectWidth;
                }
            }
        }
    }

    /**
     * The list is kept by reference. invalidate schedules a redraw with it.
     */
    public void setMeetings(List<Meeting> meetings) {
        this.meetings = meetings;
        invalidate();
    }
}
