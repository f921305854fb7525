/*
 * Sends every touch that reaches this layout to a gesture detector set from outside, and its
 * result decides whether the layout takes the touch from its children.
 */
package se.elvavia.android.helpers.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Lets a gesture detector intercept touch events unless the layout is active.
 */
public class SwipeLinearLayout extends LinearLayout {
	public boolean isActive;
	public GestureDetector gestureDetector;

	public SwipeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isActive)
			return false;

		// gestureDetector has no default, so it must be set before the first touch arrives unless
		// isActive is true.
		return gestureDetector.onTouchEvent(ev);
	}
}
