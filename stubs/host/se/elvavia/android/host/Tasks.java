// The phone's main thread while the app's background tasks (AsyncTask) run on real threads: lets a
// test wait for their results, which arrive through the main looper.
package se.elvavia.android.host;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Tasks {
    private Tasks() {
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
