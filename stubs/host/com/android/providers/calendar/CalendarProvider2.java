/*
 * Imitates the platform calendar provider for host tests. Its database lives only as long as the
 * provider object, so each install starts empty, where the real provider keeps its data on disk.
 * Unlike the real one, it also rebuilds the whole Instances table on every instances query.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;
import org.robolectric.Robolectric;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's calendar provider (authority {@code com.android.calendar}) over an
 * in-memory SQLite database: Calendars, Events, Instances (expanded in the asked begin–end window,
 * recurring events through lib-recur), Attendees and Reminders. Like the real one it lets only sync
 * adapters (the {@code caller_is_syncadapter} query parameter with an account) write the sync
 * columns, refuses provider-only columns and unknown addresses, and notifies
 * {@link CalendarContract#CONTENT_URI} after each write. {@link #install()} registers it.
 */
public class CalendarProvider2 extends ContentProvider {

    private static final int CALENDARS = 1, EVENTS = 2, INSTANCES = 3, ATTENDEES = 4, REMINDERS = 5;
    private static final String[] TABLES = {null, "Calendars", "Events", "view_instances", "Attendees", "Reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        for (int i = CALENDARS; i <= REMINDERS; i++) {
            if (i == INSTANCES) {
                // Only the instances/when/begin/end form is matched here, so the by-day and search
                // instance addresses of CalendarContract.Instances fail as unknown, while the real
                // provider answers them.
                MATCHER.addURI(a, "instances/when/#/#", i);
                continue;
            }
            MATCHER.addURI(a, TABLES[i].toLowerCase(), i);
            MATCHER.addURI(a, TABLES[i].toLowerCase() + "/#", i + 10);
        }
    }

    /** The event columns that Events and Instances queries give, with the calendar's. */
    private static final String EVENT_COLUMNS = "calendar_id, title, description, eventLocation, dtstart, dtend, "
            + "duration, allDay, eventTimezone, rrule, rdate, exdate, lastDate, Events.deleted AS deleted, original_id, sync_data1, "
            + "organizer, hasAlarm, ifnull(eventColor, calendar_color) AS displayColor, "
            + "(organizer = ownerAccount) AS isOrganizer, account_name, account_type, calendar_displayName, "
            + "calendar_color, ownerAccount, visible";

    private static final String SCHEMA = "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "account_name TEXT, account_type TEXT, _sync_id TEXT, dirty INTEGER, mutators TEXT, name TEXT, "
            + "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 0, "
            + "visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 0, calendar_location TEXT, "
            + "calendar_timezone TEXT, ownerAccount TEXT, maxReminders INTEGER DEFAULT 5, "
            + "allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT DEFAULT '0,1', "
            + "allowedAttendeeTypes TEXT DEFAULT '0,1,2', canModifyTimeZone INTEGER DEFAULT 1, "
            + "canOrganizerRespond INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0, "
            + "deleted INTEGER DEFAULT 0, cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, "
            + "cal_sync5 TEXT, cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT);"
            + "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, "
            + "title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, "
            + "allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, eventEndTimezone TEXT, rrule TEXT, "
            + "rdate TEXT, exdate TEXT, lastDate INTEGER, deleted INTEGER NOT NULL DEFAULT 0, eventColor INTEGER, "
            + "organizer TEXT, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0, "
            + "availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, eventStatus INTEGER, "
            + "original_id INTEGER, original_sync_id TEXT, _sync_id TEXT, dirty INTEGER, mutators TEXT, "
            + "sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT, "
            + "sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, sync_data10 TEXT);"
            + "CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, "
            + "end INTEGER);"
            + "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
            + "attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, "
            + "attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT);"
            + "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
            + "minutes INTEGER, method INTEGER NOT NULL DEFAULT 0);"
            + "CREATE VIEW view_events AS SELECT Events._id AS _id, " + EVENT_COLUMNS
            + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id;"
            + "CREATE VIEW view_instances AS SELECT Instances._id AS _id, event_id, begin, end, " + EVENT_COLUMNS
            + " FROM Instances JOIN Events ON Events._id = event_id JOIN Calendars ON Events.calendar_id = Calendars._id"
            + " WHERE Events.deleted = 0;";

    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private SQLiteDatabase mDb;

    /** Registers a fresh, empty provider for {@code com.android.calendar} with Robolectric. */
    public static CalendarProvider2 install() {
        return Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA.split(";")) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == INSTANCES) {
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            expandInstances(begin, end);
            selection = concat("begin <= " + end + " AND end >= " + begin, selection);
            if (sortOrder == null) {
                sortOrder = "begin ASC";
            }
        }
        String table = match == EVENTS ? "view_events" : TABLES[match];
        return mDb.query(table, projection, concat(idSelection(uri), selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = check(uri, values);
        if (match == EVENTS) {
            validateEvent(values);
            values.put(Events.LAST_DATE, lastDate(values));
            if (!values.containsKey(Events.ORGANIZER)) {
                values.put(Events.ORGANIZER, DatabaseUtils.stringForQuery(mDb,
                        "SELECT ownerAccount FROM Calendars WHERE _id = ?", new String[]{values.getAsString(Events.CALENDAR_ID)}));
            }
        } else if (match == REMINDERS) {
            mDb.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?", new Object[]{values.getAsLong("event_id")});
        }
        if ((match == EVENTS || match == CALENDARS) && !isSyncAdapter(uri)) {
            values.put(Events.DIRTY, 1);
        }
        long id = mDb.insertOrThrow(TABLES[match], null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = check(uri, values);
        if (match == EVENTS && !isSyncAdapter(uri)) {
            values.put(Events.DIRTY, 1);
        }
        int count = mDb.update(TABLES[match], values, concat(idSelection(uri), selection), selectionArgs);
        if (match == EVENTS) {
            // Non-recurring rows get lastDate reset to dtend, but a recurring row keeps its stored
            // lastDate even when the update changed its rule or start; the real provider
            // recalculates it from the new recurrence.
            mDb.execSQL("UPDATE Events SET lastDate = CASE WHEN rrule IS NULL THEN dtend ELSE lastDate END");
        }
        notifyChange();
        return count;
    }

    /**
     * Every delete throws here, while the real provider deletes rows, and for events from a caller
     * that is not a sync adapter it marks them deleted and dirty instead.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not called by the app");
    }

    /**
     * Returns null for every address, where the real provider gives MIME types for events,
     * reminders and its other tables.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match % 10;
    }

    private static String idSelection(Uri uri) {
        return MATCHER.match(uri) > 10 ? "_id = " + ContentUris.parseId(uri) : null;
    }

    private static String concat(String a, String b) {
        return TextUtils.isEmpty(a) ? b : TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equalsIgnoreCase(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /** The write rules of the real provider's verifyTransactionAllowed, for the tables kept here. */
    private static int check(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match == INSTANCES) {
            throw new UnsupportedOperationException("Writing to instances not supported");
        }
        String[] syncOnly = match == CALENDARS ? Calendars.SYNC_WRITABLE_COLUMNS : Events.SYNC_WRITABLE_COLUMNS;
        for (String column : match == EVENTS ? Events.PROVIDER_WRITABLE_COLUMNS : new String[0]) {
            if (values.containsKey(column)) {
                throw new IllegalArgumentException("Only the provider may write to " + column);
            }
        }
        if (isSyncAdapter(uri)) {
            if (TextUtils.isEmpty(uri.getQueryParameter(Calendars.ACCOUNT_NAME))
                    || TextUtils.isEmpty(uri.getQueryParameter(Calendars.ACCOUNT_TYPE))) {
                throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
            }
        } else if (match == CALENDARS || match == EVENTS) {
            for (String column : syncOnly) {
                if (values.containsKey(column)) {
                    throw new IllegalArgumentException("Only sync adapters may write to " + column);
                }
            }
        }
        return match;
    }

    /** The real provider's validateEventData for a new event. */
    private static void validateEvent(ContentValues values) {
        boolean recurring = !TextUtils.isEmpty(values.getAsString(Events.RRULE))
                || !TextUtils.isEmpty(values.getAsString(Events.RDATE));
        boolean hasEnd = values.getAsLong(Events.DTEND) != null;
        boolean hasDuration = !TextUtils.isEmpty(values.getAsString(Events.DURATION));
        if (values.getAsLong(Events.CALENDAR_ID) == null) {
            throw new IllegalArgumentException("New events must specify a calendar id");
        }
        if (values.getAsLong(Events.DTSTART) == null) {
            throw new IllegalArgumentException("DTSTART cannot be empty.");
        }
        if (TextUtils.isEmpty(values.getAsString(Events.EVENT_TIMEZONE))) {
            throw new IllegalArgumentException("EVENT_TIMEZONE is required");
        }
        if (hasEnd && hasDuration) {
            throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
        }
        if (!hasEnd && !hasDuration) {
            throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
        }
        if (recurring && !hasDuration) {
            throw new IllegalArgumentException("DURATION is required for a recurring event");
        }
    }

    /** The end of the last occurrence, or null when the rule has no end. */
    private static Long lastDate(ContentValues values) {
        String rrule = values.getAsString(Events.RRULE);
        if (TextUtils.isEmpty(rrule)) {
            return values.getAsLong(Events.DTEND);
        }
        if (!rrule.contains("COUNT") && !rrule.contains("UNTIL")) {
            return null;
        }
        RecurrenceRuleIterator it = iterator(rrule, values.getAsLong(Events.DTSTART), timeZone(
                values.getAsString(Events.EVENT_TIMEZONE), values.getAsInteger(Events.ALL_DAY)));
        long last = 0;
        while (it.hasNext()) {
            last = it.nextMillis();
        }
        return last + durationMillis(values.getAsString(Events.DURATION));
    }

    /** Fills Instances with the occurrences of every event that overlap begin..end. */
    private void expandInstances(long begin, long end) {
        mDb.delete("Instances", null, null);
        Cursor c = mDb.rawQuery("SELECT _id, dtstart, dtend, duration, rrule, eventTimezone, allDay FROM Events"
                + " WHERE deleted = 0 AND dtstart <= ? AND (lastDate IS NULL OR lastDate >= ?)",
                new String[]{Long.toString(end), Long.toString(begin)});
        while (c.moveToNext()) {
            long start = c.getLong(1);
            if (c.isNull(4)) {
                long stop = c.isNull(2) ? start + durationMillis(c.getString(3)) : c.getLong(2);
                addInstance(c.getLong(0), start, stop);
                continue;
            }
            long length = durationMillis(c.getString(3));
            RecurrenceRuleIterator it = iterator(c.getString(4), start, timeZone(c.getString(5), c.getInt(6)));
            it.fastForward(begin - length);
            while (it.hasNext()) {
                long occurrence = it.nextMillis();
                if (occurrence > end) {
                    break;
                }
                addInstance(c.getLong(0), occurrence, occurrence + length);
            }
        }
        c.close();
    }

    private void addInstance(long eventId, long begin, long end) {
        ContentValues row = new ContentValues();
        row.put("event_id", eventId);
        row.put("begin", begin);
        row.put("end", end);
        mDb.insert("Instances", null, row);
    }

    private static TimeZone timeZone(String id, Integer allDay) {
        return allDay != null && allDay != 0 || id == null ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(id);
    }

    private static RecurrenceRuleIterator iterator(String rrule, long start, TimeZone zone) {
        try {
            return new RecurrenceRule(rrule).iterator(start, zone);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad RRULE " + rrule, e);
        }
    }

    /** An RFC 2445 duration as the provider keeps it ("P3600S", "PT1H", "P1D", "P1W") in milliseconds. */
    static long durationMillis(String duration) {
        Matcher m = DURATION.matcher(duration == null ? "" : duration);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad DURATION " + duration);
        }
        long[] unit = {0, 0, 7 * 86400, 86400, 3600, 60, 1};
        long seconds = 0;
        for (int i = 2; i <= 6; i++) {
            seconds += m.group(i) == null ? 0 : Long.parseLong(m.group(i)) * unit[i];
        }
        return ("-".equals(m.group(1)) ? -1000 : 1000) * seconds;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }
}
