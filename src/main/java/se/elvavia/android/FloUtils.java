package se.elvavia.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.elvavia.android.exceptions.NoCalendarsFoundException;
import se.elvavia.android.flocloud.FloError;

/**
 * Small helpers shared by the whole app. Everything the app keeps about the session and the device lives
 * in one preferences file of its own ({@link #PREFS}), so its keys never meet the default preferences'
 * mail and file-service keys.
 */
public class FloUtils {
    public static final String TAG = FloUtils.class.getSimpleName();
    /** The preferences file of the session, device and download state. */
    public static final String PREFS = "flo";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static float spToPx(Context ctx, int sp) {
        return sp * ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Logs the cursor's current row. It does not move the cursor: callers call it inside their own
     * moveToNext loops.
     */
    public static void printCursor(String label, Cursor c) {
        Log.d(TAG, label + ": " + DatabaseUtils.dumpCurrentRowToString(c));
    }

    /**
     * The Flo cloud session: the access and refresh tokens, the cloud user id and the user's url, as the
     * sign-in answers give them. Getters return null when nothing is stored.
     */
    public static class FloCloud {
        private static final String TOKEN = "flocloud_token";
        private static final String REFRESH_TOKEN = "flocloud_refresh_token";
        private static final String USER_ID = "flocloud_userid";
        private static final String USER_URL = "flocloud_user_url";

        /** Stores a sign-in answer: the keys {@code user_url}, {@code token}, {@code refresh_token}, {@code userid}. */
        public static void storeData(Context ctx, Bundle data) {
            prefs(ctx).edit()
                    .putString(USER_URL, data.getString("user_url"))
                    .putString(TOKEN, data.getString("token"))
                    .putString(REFRESH_TOKEN, data.getString("refresh_token"))
                    .putString(USER_ID, data.getString("userid"))
                    .apply();
        }

        public static String getAccessToken(Context ctx) {
            return prefs(ctx).getString(TOKEN, null);
        }

        public static void setAccessToken(Context ctx, String token) {
            prefs(ctx).edit().putString(TOKEN, token).apply();
        }

        public static void removeAccessToken(Context ctx) {
            prefs(ctx).edit().remove(TOKEN).apply();
        }

        public static void setRefreshToken(Context ctx, String token) {
            prefs(ctx).edit().putString(REFRESH_TOKEN, token).apply();
        }

        public static void removeRefreshToken(Context ctx) {
            prefs(ctx).edit().remove(REFRESH_TOKEN).apply();
        }

        /** The Flo cloud user id (the {@code api/users/<id>} segment), not the Firebase one. */
        public static String getUserId(Context ctx) {
            return prefs(ctx).getString(USER_ID, null);
        }

        public static void setUserId(Context ctx, String userId) {
            prefs(ctx).edit().putString(USER_ID, userId).apply();
        }

        /** The user's text for an error of the Flo cloud: the string {@code flo_error_<name in lower case>}. */
        public static String getErrorText(Context ctx, FloError error) {
            int text = ctx.getResources().getIdentifier("flo_error_" + error.name().toLowerCase(Locale.US),
                    "string", ctx.getPackageName());
            return ctx.getString(text != 0 ? text : R.string.flo_error_server_error);
        }
    }

    /**
     * The Firebase session: the custom token, the user's node key under {@code users/} and the profile of
     * the signed-in user. Getters return null when nothing is stored.
     */
    public static class Firebase {
        private static final String TOKEN = "firebase_token";
        private static final String USER_ID = "firebase_uid";
        private static final String URL = "firebase_url";
        private static final String USER = "firebase_user";
        private static final String OWNER = "firebase_owner_";

        /**
         * Stores the credentials answer: the keys {@code firebase_token}, {@code firebase_uid} (the user's
         * node key), {@code firebase_url}, {@code firebase_user}.
         */
        public static void storeData(Context ctx, Bundle data) {
            prefs(ctx).edit()
                    .putString(TOKEN, data.getString(TOKEN))
                    .putString(USER_ID, data.getString(USER_ID))
                    .putString(URL, data.getString(URL))
                    .putString(USER, data.getString(USER))
                    .apply();
        }

        public static String getUserId(Context ctx) {
            return prefs(ctx).getString(USER_ID, null);
        }

        public static void setUserId(Context ctx, String userId) {
            prefs(ctx).edit().putString(USER_ID, userId).apply();
        }

        public static void removeUserId(Context ctx) {
            prefs(ctx).edit().remove(USER_ID).apply();
        }

        public static void setToken(Context ctx, String token) {
            prefs(ctx).edit().putString(TOKEN, token).apply();
        }

        public static void removeToken(Context ctx) {
            prefs(ctx).edit().remove(TOKEN).apply();
        }

        /** Keeps the signed-in user's profile, for {@link #getOwnerParticipant}; set where the user node is read. */
        public static void setOwner(Context ctx, String name, String email, String avatar) {
            prefs(ctx).edit()
                    .putString(OWNER + "name", name)
                    .putString(OWNER + "email", email)
                    .putString(OWNER + "avatar", avatar)
                    .apply();
        }

        /** The signed-in user as a participant: {@code name}, {@code email}, {@code avatar}, {@code phone}, "" when unknown. */
        public static Map<String, Object> getOwnerParticipant(Context ctx) {
            SharedPreferences prefs = prefs(ctx);
            Map<String, Object> participant = new HashMap<>();
            for (String key : new String[]{"name", "email", "avatar"}) {
                participant.put(key, prefs.getString(OWNER + key, ""));
            }
            participant.put("phone", "");
            return participant;
        }
    }

    /**
     * Files of attachments. Downloads go to a folder right below the external storage root, one a kind
     * of file: FloCloudService.downloadFile keeps only the folder's name and the file name.
     */
    public static class Files {

        public static byte[] getFileAsBytes(File file) throws IOException {
            return FileUtils.readFileToByteArray(file);
        }

        /** Tells the media scanner about a new file, so galleries show it. */
        public static void scanMedia(Context ctx, File file) {
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }

        /** The mime type from the path's extension, or null. */
        public static String getMime(String completePath) {
            int dot = completePath.lastIndexOf('.');
            if (dot < 0 || dot < completePath.lastIndexOf('/')) {
                return null;
            }
            return getMimeFromExtension(completePath.substring(dot + 1));
        }

        public static String getMimeFromExtension(String extension) {
            if (extension == null || extension.isEmpty()) {
                return null;
            }
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }

        public static boolean mimeIsPhoto(String mime) {
            return mime != null && mime.startsWith("image/");
        }

        public static boolean mimeIsVideo(String mime) {
            return mime != null && mime.startsWith("video/");
        }

        public static boolean mimeIsAudio(String mime) {
            return mime != null && mime.startsWith("audio/");
        }

        public static File getPhotoDirectory(String filename) {
            return inFolder(Environment.DIRECTORY_PICTURES, filename);
        }

        public static File getVideoDirectory(String filename) {
            return inFolder(Environment.DIRECTORY_MOVIES, filename);
        }

        public static File getAudioDirectory(String filename) {
            return inFolder(Environment.DIRECTORY_MUSIC, filename);
        }

        public static File getDownloadDirectory(String filename) {
            return inFolder(Environment.DIRECTORY_DOWNLOADS, filename);
        }

        private static File inFolder(String folder, String filename) {
            return new File(new File(Environment.getExternalStorageDirectory(), folder), filename);
        }
    }

    /** Settings of this device. */
    public static class Device {
        private static final String HOUR_LENGTH = "timeline_hour_length";

        /** The height of an hour in the timeline, in px; R.dimen.hour_height_in_timeline until set. */
        public static int getTimelineHourLength(Context ctx) {
            int length = prefs(ctx).getInt(HOUR_LENGTH, 0);
            return length > 0 ? length : ctx.getResources().getDimensionPixelSize(R.dimen.hour_height_in_timeline);
        }

        public static void setTimelineHourLength(Context ctx, int length) {
            prefs(ctx).edit().putInt(HOUR_LENGTH, length).apply();
        }
    }

    /**
     * The device calendars the app uses. The calendar settings keep a selection ({@code selected_calendars},
     * ids joined by commas) and a default ({@code default_calendar}); without them every calendar of the
     * device is used.
     */
    public static class Calendars {
        private static final String SELECTED = "selected_calendars";
        private static final String DEFAULT = "default_calendar";
        private static final String REMINDER = "default_reminder";

        /**
         * The ids of the selected calendars that are on the device, in the stored order, else all the
         * device's calendars by id. Never empty: a device without calendars gets a local "Flo" calendar.
         * Empty only when the device has no calendar provider.
         */
        public static Long[] getSelectedCalendars(Context ctx) {
            List<Long> onDevice = deviceCalendars(ctx);
            if (onDevice.isEmpty()) {
                Long created = createLocalCalendar(ctx);
                if (created != null) {
                    onDevice.add(created);
                }
            }
            List<Long> selected = new ArrayList<>();
            for (String id : prefs(ctx).getString(SELECTED, "").split(",")) {
                if (!id.isEmpty() && onDevice.contains(Long.valueOf(id))) {
                    selected.add(Long.valueOf(id));
                }
            }
            return (selected.isEmpty() ? onDevice : selected).toArray(new Long[0]);
        }

        /** The stored default calendar if it is on the device, else the first selected one. */
        public static long getDefaultCalendar(Context ctx) throws NoCalendarsFoundException {
            Long[] selected = getSelectedCalendars(ctx);
            if (selected.length == 0) {
                throw new NoCalendarsFoundException();
            }
            long stored = prefs(ctx).getLong(DEFAULT, -1);
            return deviceCalendars(ctx).contains(stored) ? stored : selected[0];
        }

        /** Keeps the calendars switched on in the calendar settings, in the order given. */
        public static void setSelectedCalendars(Context ctx, List<Long> ids) {
            prefs(ctx).edit().putString(SELECTED, TextUtils.join(",", ids)).apply();
        }

        public static void setDefaultCalendar(Context ctx, long id) {
            prefs(ctx).edit().putLong(DEFAULT, id).apply();
        }

        /** Minutes before its start that a new meeting reminds; -1, the default, for no reminder. */
        public static int getDefaultReminder(Context ctx) {
            return prefs(ctx).getInt(REMINDER, -1);
        }

        public static void setDefaultReminder(Context ctx, int minutes) {
            prefs(ctx).edit().putInt(REMINDER, minutes).apply();
        }

        private static List<Long> deviceCalendars(Context ctx) {
            List<Long> ids = new ArrayList<>();
            Cursor c = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID + " ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
                c.close();
            }
            return ids;
        }

        /** A local calendar, made as its own sync adapter (the only way the provider accepts a new one). */
        private static Long createLocalCalendar(Context ctx) {
            String account = ctx.getString(R.string.app_name);
            Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.NAME, account);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, account);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.rgb(0x3F, 0x51, 0xB5));
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
            values.put(CalendarContract.Calendars.VISIBLE, 1);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            try {
                Uri created = ctx.getContentResolver().insert(uri, values);
                return created == null ? null : Long.valueOf(created.getLastPathSegment());
            } catch (RuntimeException e) {
                Log.w(TAG, "no calendar provider to make a calendar in", e);
                return null;
            }
        }
    }

    /**
     * The attachments being downloaded (their asset ids), kept so that a download is started once.
     */
    public static class Assets {
        private static final String DOWNLOADING = "downloading_assets";

        public static synchronized void addAssetToList(Context ctx, String assetId) {
            Set<String> ids = new HashSet<>(prefs(ctx).getStringSet(DOWNLOADING, new HashSet<String>()));
            ids.add(assetId);
            prefs(ctx).edit().putStringSet(DOWNLOADING, ids).apply();
        }

        /** Called from download threads too. */
        public static synchronized void removeAssetFromList(Context ctx, String assetId) {
            Set<String> ids = new HashSet<>(prefs(ctx).getStringSet(DOWNLOADING, new HashSet<String>()));
            ids.remove(assetId);
            prefs(ctx).edit().putStringSet(DOWNLOADING, ids).apply();
        }

        public static synchronized boolean assetIsDownloading(Context ctx, String assetId) {
            return prefs(ctx).getStringSet(DOWNLOADING, new HashSet<String>()).contains(assetId);
        }

        /** Whether the file is in any of the download folders of {@link Files}. */
        public static boolean assetFileExist(String filename) {
            return Files.getPhotoDirectory(filename).exists() || Files.getVideoDirectory(filename).exists()
                    || Files.getAudioDirectory(filename).exists() || Files.getDownloadDirectory(filename).exists();
        }
    }
}
