/*
 * Application that stores itself in the static app field when created and holds defaults such as
 * the visible limit Account uses.
 */
package se.elvavia.android.helpers.k9mail;

import android.app.Application;

public class K9 extends Application {

    public static final int DEFAULT_VISIBLE_LIMIT = 25;
    public static final String LOG_TAG = "k9";
    public static boolean DEBUG = false;
    public static Application app = null;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
