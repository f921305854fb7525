/*
 * Stores a targetId paired with an inboxId as a Sugar ORM row; the no-argument constructor lets
 * Sugar build rows it loads.
 */
package se.elvavia.android.database;

import com.orm.SugarRecord;

public class TodoNotification extends SugarRecord {

    public String targetId;
    public String inboxId;

    public TodoNotification() { }

    public TodoNotification(String targetId, String inboxId) {
        this.targetId = targetId;
        this.inboxId = inboxId;
    }

    @Override
    public String toString() {
        return targetId + " - " + inboxId;
    }
}
