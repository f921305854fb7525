/*
 * Changes single columns of one calendar event through the Updater base class, which receives the
 * Events content URI and the id given to the constructor. setupWhereForId gives two selections,
 * one matching the id against the row _id and one against SYNC_DATA1. Each public method names one
 * Events column and hands the new value to updateText or updateLong.
 */
package se.elvavia.android.helpers.meeting;

import android.content.Context;
import android.provider.CalendarContract;

import se.elvavia.android.helpers.utils.Updater;

public class MeetingUpdater extends Updater {
    public MeetingUpdater(Context context, String id) {
        super(context, id, CalendarContract.Events.CONTENT_URI);
    }

    /**
     * Both selections use one placeholder, and whereArgs ends up holding only the id.
     */
    @Override
    public void setupWhereForId(String id) {
        where = "(_id = ?)";
        whereArgs = new String[]{id};

        wherePersistant = "(sync_data1 = ?)";
        whereArgs = new String[]{id};
    }

    public void updateMeetingTitle(String title) {
        updateText(CalendarContract.Events.TITLE, title);
    }

    public void updateMeetingDescription(String description) {
        updateText(CalendarContract.Events.DESCRIPTION, description);
    }

    public void updateMeetingStartTime(Long startTimestamp) {
        updateLong(CalendarContract.Events.DTSTART, startTimestamp);
    }

    public void updateMeetingEndTime(Long endTimestamp) {
        updateLong(CalendarContract.Events.DTEND, endTimestamp);
    }

    /**
     * Start and end are written in two separate calls, start first.
     */
    public void updateMeetingStartAndEndTime(Long startTimestamp, Long endTimestamp) {
        updateLong(CalendarContract.Events.DTSTART, startTimestamp);
        updateLong(CalendarContract.Events.DTEND, endTimestamp);
    }

    public void updateMeetingLocation(String location) {
        updateText(CalendarContract.Events.EVENT_LOCATION, location);
    }
}
