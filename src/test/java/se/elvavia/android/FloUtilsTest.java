package se.elvavia.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
        assertNull(FloUtils.FloCloud.getAccessToken(ctx));
        assertNull(FloUtils.Firebase.getUserId(ctx));
        Bundle cloud = new Bundle();
        cloud.putString("user_url", "https://localhost:8443/api/users/7");
        cloud.putString("token", "access");
        cloud.putString("refresh_token", "refresh");
        cloud.putString("userid", "7");
        FloUtils.FloCloud.storeData(ctx, cloud);
        Bundle firebase = new Bundle();
        firebase.putString("firebase_token", "custom");
        firebase.putString("firebase_uid", "uid-7");
        FloUtils.Firebase.storeData(ctx, firebase);

        assertEquals("access", FloUtils.FloCloud.getAccessToken(ctx));
        assertEquals("7", FloUtils.FloCloud.getUserId(ctx));
        assertEquals("uid-7", FloUtils.Firebase.getUserId(ctx));

        FloUtils.FloCloud.removeAccessToken(ctx);
        FloUtils.Firebase.removeUserId(ctx);
        assertNull(FloUtils.FloCloud.getAccessToken(ctx));
        assertNull(FloUtils.Firebase.getUserId(ctx));
    }

    @Test
    public void everyErrorHasItsOwnText() {
        Set<String> texts = new HashSet<>();
        for (FloError error : FloError.values()) {
            texts.add(FloUtils.FloCloud.getErrorText(ctx, error));
        }
        assertEquals(FloError.values().length, texts.size());
    }

    @Test
    public void downloadsGoOneFolderBelowExternalStorage() {
        File root = Environment.getExternalStorageDirectory();
        for (File f : new File[]{FloUtils.Files.getPhotoDirectory("a.jpg"), FloUtils.Files.getVideoDirectory("a.mp4"),
                FloUtils.Files.getAudioDirectory("a.mp3"), FloUtils.Files.getDownloadDirectory("a.pdf")}) {
            assertEquals(root, f.getParentFile().getParentFile());
        }
        assertTrue(FloUtils.Files.mimeIsPhoto(FloUtils.Files.getMime("/x/My photo.JPG")));
        assertFalse(FloUtils.Files.mimeIsVideo(null));
    }

    @Test
    public void aDownloadedFileIsFoundAndItsMarkCleared() throws Exception {
        FloUtils.Assets.addAssetToList(ctx, "asset1");
        assertTrue(FloUtils.Assets.assetIsDownloading(ctx, "asset1"));
        File file = FloUtils.Files.getDownloadDirectory("notes.pdf");
        assertFalse(FloUtils.Assets.assetFileExist("notes.pdf"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        FloUtils.Assets.removeAssetFromList(ctx, "asset1");
        assertTrue(FloUtils.Assets.assetFileExist("notes.pdf"));
        assertFalse(FloUtils.Assets.assetIsDownloading(ctx, "asset1"));
    }

    @Test
    public void selectedCalendarsAreStableAndNeverEmpty() throws Exception {
        Calendars calendars = Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        Long[] first = FloUtils.Calendars.getSelectedCalendars(ctx);
        assertEquals(1, first.length);
        assertArrayEquals(first, FloUtils.Calendars.getSelectedCalendars(ctx));
        assertEquals((long) first[0], FloUtils.Calendars.getDefaultCalendar(ctx));

        calendars.ids.add(9L);
        calendars.ids.add(4L);
        assertArrayEquals(new Long[]{first[0], 4L, 9L}, FloUtils.Calendars.getSelectedCalendars(ctx));
        ctx.getSharedPreferences(FloUtils.PREFS, 0).edit().putString("selected_calendars", "9,3,4").commit();
        assertArrayEquals(new Long[]{9L, 4L}, FloUtils.Calendars.getSelectedCalendars(ctx));
        assertEquals(9L, FloUtils.Calendars.getDefaultCalendar(ctx));
    }

    /** A calendar provider that holds calendar ids only and, like the real one, adds calendars for sync adapters alone. */
    public static class Calendars extends ContentProvider {
        final List<Long> ids = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            List<Long> sorted = new ArrayList<>(ids);
            java.util.Collections.sort(sorted);
            for (Long id : sorted) {
                c.addRow(new Object[]{id});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
                throw new IllegalArgumentException("only sync adapters add calendars");
            }
            ids.add(1L);
            return ContentUris.withAppendedId(uri, 1L);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
