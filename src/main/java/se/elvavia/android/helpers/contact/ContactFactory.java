/*
 * Builds a Contact from the row a contacts cursor is positioned on. Each of ten known columns is
 * copied to its Contact setter only when the cursor has that column, so the same code serves
 * narrow projections and full-column queries.
 */
package se.elvavia.android.helpers.contact;

import android.database.Cursor;

import se.elvavia.android.models.Contact;

public class ContactFactory {

    /**
     * Reads only the current row and neither moves nor closes the cursor, so callers must position
     * it first (for example with moveToFirst) and close it themselves.
     */
    public static Contact from( Cursor cursor ) {
        // Column indexes are -1 when the cursor lacks the column
        int id = cursor.getColumnIndex("_id");
        int photoUri = cursor.getColumnIndex("photo_uri");
        int photoId = cursor.getColumnIndex("photo_id");
        int name = cursor.getColumnIndex("display_name");
        int label = cursor.getColumnIndex("phonebook_label");
        int timesContacted = cursor.getColumnIndex("times_contacted");
        int lastUsed = cursor.getColumnIndex("last_time_used");
        int lastTime = cursor.getColumnIndex("last_time_contacted");
        int presence = cursor.getColumnIndex("contact_presence");
        int timesUsed = cursor.getColumnIndex("times_used");
        Contact newContact = new Contact();

        // Every field is guarded separately. A cursor projected to just _id and display_name gets
        // -1 for the other eight columns, so only the id and name are set and the rest keep the
        // Contact's defaults.
        if (id != -1) {
            // The id is read as an int and stored as its decimal string.
            newContact.setId(Integer.toString(cursor.getInt(id)));
        }
        if (photoUri != -1) {
            newContact.setThumbnail(cursor.getString(photoUri));
        }
        if (photoId != -1) {
            newContact.setPhotoId(cursor.getLong(photoId));
        }
        if (name != -1) {
            newContact.setName(cursor.getString(name));
        }
        if (label != -1) {
            newContact.setLabel(cursor.getString(label));
        }
        if (timesContacted != -1) {
            newContact.setTimesContacted(cursor.getInt(timesContacted));
        }
        if (lastUsed != -1) {
            newContact.setLastTimeUsed(cursor.getLong(lastUsed));
        }
        if (lastTime != -1) {
            newContact.setLastTimeContacted(cursor.getLong(lastTime));
        }
        if (presence != -1) {
            newContact.setPresence(cursor.getInt(presence));
        }
        if (timesUsed != -1) {
            newContact.setTimesUsed(cursor.getInt(timesUsed));
        }
        return newContact;
    }
}
