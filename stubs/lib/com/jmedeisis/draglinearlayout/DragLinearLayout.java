package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Stand-in for justasm's DragLinearLayout (not served here): a vertical LinearLayout whose drag
 * views can be dragged up or down by their handle to reorder them. A press on a handle that then
 * moves past the touch slop starts the drag (a press that doesn't move stays a click or long
 * click); while the finger moves, the dragged child takes the slot of the child under it.
 */
public class DragLinearLayout extends LinearLayout {

    private final int mSlop;
    private View mDragged;
    private float mDownY;
    private boolean mDragging;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Adds child at the end and makes it draggable by dragHandle (child itself or a view in it). */
    public void addDragView(View child, View dragHandle) {
        addView(child);
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragged = child;
                    mDownY = event.getRawY();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && mDragged != null && Math.abs(event.getRawY() - mDownY) > mSlop) {
            mDragged.cancelLongPress();
            mDragged.setPressed(false);
            mDragging = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mDragged && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                    removeView(mDragged);
                    addView(mDragged, i);
                    break;
                }
            }
        } else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            endDrag();
        }
        return true;
    }

    private void endDrag() {
        mDragged = null;
        mDragging = false;
    }
}
