package se.elvavia.android.bucket;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.R;
import se.elvavia.android.adapters.BucketAdapter;
import se.elvavia.android.models.Todo;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BucketViewTest {

    @Test
    public void aTodoDraggedDownTakesTheSlotUnderTheFinger() {
        List<Todo> todos = new ArrayList<>();
        for (String title : new String[]{"One", "Two", "Three"}) {
            Todo todo = new Todo();
            todo.setTitle(title);
            todos.add(todo);
        }
        BucketView bucket = new BucketView(RuntimeEnvironment.getApplication());
        bucket.setAdapter(new BucketAdapter(bucket.getContext(), todos));
        bucket.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bucket.layout(0, 0, 300, bucket.getMeasuredHeight());
        // Height is unbounded, so each row keeps its natural height, which sets the finger's path;
        // with a row of 100 the finger goes from 50 to 150 to 250.
        int row = bucket.getChildAt(0).getHeight();

        touch(bucket, MotionEvent.ACTION_DOWN, row / 2);
        touch(bucket, MotionEvent.ACTION_MOVE, row / 2 + row);
        touch(bucket, MotionEvent.ACTION_MOVE, row * 2 + row / 2);
        touch(bucket, MotionEvent.ACTION_UP, row * 2 + row / 2);

        assertEquals("Two", title(bucket, 0));
        assertEquals("Three", title(bucket, 1));
        assertEquals("One", title(bucket, 2));
    }

    private static String title(BucketView bucket, int child) {
        return ((TextView) bucket.getChildAt(child).findViewById(R.id.element_todo_title)).getText().toString();
    }

    /**
     * Builds an event at x 50, using the current uptime as both down and event time, and sends it
     * through dispatchTouchEvent so the view's own touch handling runs.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
    }
}
