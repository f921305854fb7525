/*
 * A RelativeLayout with a public position field, which the timeline and all-day views set to the
 * adapter index so their click listeners can report which item was tapped.
 */
package se.elvavia.android.timelinev2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FloObjectView extends RelativeLayout
{
  public int position;

  public FloObjectView(Context context)
  {
    super(context);
  }

  public FloObjectView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public FloObjectView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
}
