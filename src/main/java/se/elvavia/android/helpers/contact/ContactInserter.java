/*
 * Creates raw contacts in the device contacts provider through the context's ContentResolver and
 * reports the new row id. The stored uri field is not read by the insert.
 */
package se.elvavia.android.helpers.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

public class ContactInserter {
    private static final String TAG = ContactInserter.class.getSimpleName();
    ContentResolver contentResolver;
    Context context;
    Uri uri;

    public ContactInserter( Context context ) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.uri = CalendarContract.Calendars.CONTENT_URI;
    }

    /**
     * The given name fills both the primary and the alternative display name of the new raw
     * contact.
     */
    public long insertContact( String name ) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name);
        values.put(ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE, name);
        Uri rawContactUri =
                contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // parseId reads the last path segment of the returned URI as a number, so a returned URI
        // ending in /42 yields 42.
        return ContentUris.parseId(rawContactUri);
    }
}
