/*
 * Exercises FloUtils' helpers on Robolectric's application context. It covers sign-in answers
 * stored in and removed from preferences, a distinct text for each FloError, and per-type folders
 * under external storage. It also covers the list of downloading assets, the stored timeline hour
 * height, and the selected calendars read from an installed calendar provider. Robolectric gives
 * each test fresh preferences and storage, so the first reads of a test see nothing stored.
 */
package se.elvavia.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import se.elvavia.android.flocloud.FloError;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void signInAnswerIsStoredReadAndRemoved() {
        // Nothing is stored yet, so both getters return null before any storeData call.
        assertNull(FloUtils.FloCloud.getAccessToken(ctx));
        assertNull(FloUtils.Firebase.getUserId(ctx));
        Bundle cloud = new Bundle();
        cloud.putString("user_url", "https://localhost/api/users/7");
        cloud.putString("token", "access");
        cloud.putString("refresh_token", "refresh");
        cloud.putString("userid", "7");
        // The Bundle has the shape of a cloud sign-in answer: getAccessToken reads back the
        // "token" value and getUserId the "userid" value.
        FloUtils.FloCloud.storeData(ctx, cloud);
        Bundle firebase = new Bundle();
        firebase.putString("firebase_token", "custom");
        firebase.putString("firebase_uid", "uid-7");
        FloUtils.Firebase.storeData(ctx, firebase);

        assertEquals("access", FloUtils.FloCloud.getAccessToken(ctx));
        assertEquals("7", FloUtils.FloCloud.getUserId(ctx));
        assertEquals("uid-7", FloUtils.Firebase.getUserId(ctx));

        // After removal both getters return null again, as they did before any sign-in.
        FloUtils.FloCloud.removeAccessToken(ctx);
        FloUtils.Firebase.removeUserId(ctx);
        assertNull(FloUtils.FloCloud.getAccessToken(ctx));
        assertNull(FloUtils.Firebase.getUserId(ctx));
    }

    @Test
    public void everyErrorHasItsOwnText() {
        // A set drops duplicates, so two errors sharing one text would leave the set smaller than
        // the enum.
        Set<String> texts = new HashSet<>();
        for (FloError error : FloError.values()) {
            texts.add(FloUtils.FloCloud.getErrorText(ctx, error));
        }
        assertEquals(FloError.values().length, texts.size());
    }

    @Test
    public void downloadsGoOneFolderBelowExternalStorage() {
        File root = Environment.getExternalStorageDirectory();
        // Each folder helper takes a file name and returns root/folder/name, so the file's
        // grandparent is the external storage root.
        for (File f : new File[]{FloUtils.Files.getPhotoDirectory("a.jpg"), FloUtils.Files.getVideoDirectory("a.mp4"),
                FloUtils.Files.getAudioDirectory("a.mp3"), FloUtils.Files.getDownloadDirectory("a.pdf")}) {
            assertEquals(root, f.getParentFile().getParentFile());
        }
        // getMime works from the extension despite the upper-case JPG and the space in the name;
        // mimeIsVideo(null) gives false rather than throwing.
        assertTrue(FloUtils.Files.mimeIsPhoto(FloUtils.Files.getMime("/x/My photo.JPG")));
        assertFalse(FloUtils.Files.mimeIsVideo(null));
    }

    @Test
    public void aDownloadedFileIsFoundAndItsMarkCleared() throws Exception {
        // The downloading mark and the file check are independent: the file is looked up by name
        // in the download folder, and the mark stays until removeAssetFromList.
        FloUtils.Assets.addAssetToList(ctx, "asset1");
        assertTrue(FloUtils.Assets.assetIsDownloading(ctx, "asset1"));
        File file = FloUtils.Files.getDownloadDirectory("notes.pdf");
        assertFalse(FloUtils.Assets.assetFileExist("notes.pdf"));
        // The download folder does not exist yet on fresh storage; createNewFile returns true only
        // when the file did not already exist.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        FloUtils.Assets.removeAssetFromList(ctx, "asset1");
        assertTrue(FloUtils.Assets.assetFileExist("notes.pdf"));
        assertFalse(FloUtils.Assets.assetIsDownloading(ctx, "asset1"));
    }

    @Test
    public void theTimelineHourIsTheDefaultHeightUntilSet() {
        // With no stored value, getTimelineHourLength falls back to the hour_height_in_timeline
        // dimension in pixels; once 140 is set, that value wins.
        int standard = ctx.getResources().getDimensionPixelSize(R.dimen.hour_height_in_timeline);
        assertEquals(standard, FloUtils.Device.getTimelineHourLength(ctx));
        FloUtils.Device.setTimelineHourLength(ctx, 140);
        assertEquals(140, FloUtils.Device.getTimelineHourLength(ctx));
    }

    @Test
    public void selectedCalendarsAreStableAndNeverEmpty() throws Exception {
        // Installs the calendar content provider so FloUtils queries real calendar rows.
        CalendarProvider2.install();
        // With no stored selection, the provider's single calendar is the selection, the same on
        // every call, and also the default calendar.
        Long[] first = FloUtils.Calendars.getSelectedCalendars(ctx);
        assertEquals(1, first.length);
        assertArrayEquals(first, FloUtils.Calendars.getSelectedCalendars(ctx));
        assertEquals((long) first[0], FloUtils.Calendars.getDefaultCalendar(ctx));

        long work = addCalendar("Work");
        long home = addCalendar("Home");
        // Calendars added later join the selection after the first one, in the order they were
        // added.
        assertArrayEquals(new Long[]{first[0], work, home}, FloUtils.Calendars.getSelectedCalendars(ctx));
        // A stored list wins: "home,99,work" gives [home, work]. Id 99 matches no calendar and is
        // dropped, the stored order is kept, and the default becomes the first selected calendar.
        ctx.getSharedPreferences(FloUtils.PREFS, 0).edit().putString("selected_calendars", home + ",99," + work).commit();
        assertArrayEquals(new Long[]{home, work}, FloUtils.Calendars.getSelectedCalendars(ctx));
        assertEquals(home, FloUtils.Calendars.getDefaultCalendar(ctx));
    }

    /** A calendar as an account's sync adapter adds it. */
    private long addCalendar(String name) {
        // The calendar provider accepts new calendars only from a sync adapter, so the URI marks
        // the caller as one and names its account.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.NAME, name);
        // parseId takes the new row's id from the last path segment of the returned URI.
        return ContentUris.parseId(ctx.getContentResolver().insert(uri, values));
    }
}
