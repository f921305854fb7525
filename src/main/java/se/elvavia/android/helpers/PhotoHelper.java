/*
 * Declares only a public base-path constant and a private log tag.
 */
package se.elvavia.android.helpers;

public class PhotoHelper {
    public static final String BASE_PATH = "flo";
    private static final String TAG = PhotoHelper.class.getSimpleName();

}
