/*
 * Declares only a public base-path constant and a private log tag.
 */
package se.elvavia.android.helpers;

public class AudioHelper {
    public static final String BASE_PATH = "flo";
    private static final String TAG = AudioHelper.class.getSimpleName();
}
