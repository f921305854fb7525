/*
 * A RelativeLayout subclass with no behavior of its own. Its three constructors pass the context,
 * attributes and default style straight to RelativeLayout.
 */
package se.elvavia.android.timelinev2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HourIndicator extends RelativeLayout {

    public HourIndicator(Context context) {
        super(context);
    }

    public HourIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HourIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
