package se.elvavia.android.timelinev2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A marker child of TimelineView that moves with the timeline when it scrolls, like the
 * FloObjectView items and the HourIndicator.
 */
public class TimeIndicator extends RelativeLayout {

    public TimeIndicator(Context context) {
        super(context);
    }

    public TimeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
