/*
 * Stores one link between an eventId, an inboxId and a firebaseId as a Sugar ORM row; Sugar uses
 * the empty constructor to build rows it loads.
 */
package se.elvavia.android.database;

import com.orm.SugarRecord;

public class MeetingNotification extends SugarRecord {

    public String eventId;
    public String inboxId;
    public String firebaseId;

    public MeetingNotification() { }

    public MeetingNotification(String eventId, String inboxId, String firebaseId) {
        this.eventId = eventId;
        this.inboxId = inboxId;
        this.firebaseId = firebaseId;
    }

    @Override
    public String toString() {
        return eventId + " - " + inboxId + " - " + firebaseId;
    }
}
