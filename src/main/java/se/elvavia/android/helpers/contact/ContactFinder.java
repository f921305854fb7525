package se.elvavia.android.helpers.contact;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.FloUtils;
import se.elvavia.android.models.Contact;

/**
 * Reads the contacts provider through the context's ContentResolver; each method reads its rows
 * and closes the cursor before returning.
 */
public class ContactFinder {
    private static final String TAG = ContactFinder.class.getSimpleName();
    /**
     * Columns for getContactByUri only; times_used and last_time_used are not listed, so
     * ContactFactory leaves them unset for those contacts.
     */
    public static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            "phonebook_label",
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            ContactsContract.Contacts.CONTACT_PRESENCE
    };
    ContentResolver contentResolver;
    Context context;
    Uri uri;

    public ContactFinder(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.uri = ContactsContract.RawContacts.CONTENT_URI;
    }

    /**
     * Get a contact by his/her id
     *
     * @param id of the contact to get
     * @return a Contact object, if found otherwise null
     */
    public Contact getContactById(final String id) {
        final String selection = ContactsContract.Contacts._ID + " = ?";
        final String[] selectionArgs = {id};
        // A null projection returns every column of the contacts URI, so ContactFactory fills
        // whichever of its columns exist.
        final Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, null);
        Contact contact = null;
        if (cursor.moveToFirst()) {
            contact = ContactFactory.from(cursor);
        }
        cursor.close();
        return contact;
    }

    /**
     * Get a contact by his/her uri
     *
     * @param uri of the contact to get
     * @return a Contact object, if found otherwise null
     */
    public Contact getContactByUri(final Uri uri) {
        Contact contact = null;
        try {
            Cursor cursor = contentResolver.query(uri, CONTACT_PROJECTION, null, null, null);
            // A null cursor or an empty result returns null.
            if (cursor != null && cursor.moveToFirst()) {
                contact = ContactFactory.from(cursor);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Used to get contact thumbnail uri for an email address
     *
     * @param email for a contact
     * @return an image uri if found, otherwise null
     */
    public Uri getThumbnailForEmail(final String email) {
        final Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final String[] projection = {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
        };
        // The address is passed as a bound argument, so quotes in it need no escaping.
        final String selection = "(" + ContactsContract.CommonDataKinds.Email.DATA1 + " = ?)";
        final String[] selectionArgs = {email};
        final Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, null);
        String imgUri = null;
        // Only the first matching row is used when several contacts share the address.
        if (c.moveToFirst()) {
            imgUri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));
        }
        c.close();
        return imgUri != null ? Uri.parse(imgUri) : null;
    }

    /**
     * Used to get contact image uri for an email address
     *
     * @param email for a contact
     * @return an image uri if found, otherwise null
     */
    public Uri getPhotoForEmail(String email) {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final String[] projection = {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.PHOTO_URI
        };
        String selection = "(" + ContactsContract.CommonDataKinds.Email.DATA1 + " = ?)";
        String[] selectionArgs = {email};
        Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, null);
        String imgUri = null;
        if (c.moveToFirst()) {
            imgUri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));
        }
        c.close();
        return imgUri != null ? Uri.parse(imgUri) : null;
    }

    /***
     * Used to get all phones for a contact id
     * @param contactID for the contact to query for phones
     * @return an array of all phones found for the contact
     */
    public String[] getPhoneForContact(String contactID) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        String selection = "(" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?)";
        String[] selectionArgs = {contactID};
        Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, null);
        List<String> results = new ArrayList<String>();
        // One entry per phone row, in provider order; a contact with no phones gives an empty
        // array.
        if( c.moveToFirst() ) {
            do {
                String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                results.add(phone);
                FloUtils.printCursor("getPhoneForContact", c);
            } while (c.moveToNext());
        }
        c.close();
        return results.toArray(new String[results.size()]);
    }

    /**
     * Used to get all frequent contacts
     *
     * @return a list of all frequent contacts,
     * an empty list will be returned if none was found
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public List<Contact> getFrequentContacts() {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_FREQUENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Contact contact = ContactFactory.from(cursor);
                // Each contact costs one more query, so the time grows with the number of frequent
                // contacts.
                contact.setPhones(getPhoneForContact(contact.getId()));
                contacts.add(contact);
                FloUtils.printCursor("getFrequentContacts", cursor);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }

    /**
     * Used to get all contacts with phone
     *
     * @return a list of all contacts,
     * an empty list will be returned if none was found
     */
    public List<Contact> getAllContactsWithPhone() {
        // Only contacts whose HAS_PHONE_NUMBER equals 1; the value is passed as the bound string
        // "1".
        String select = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
        String[] selectArg = {
                Integer.toString(1)
        };
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, select, selectArg, null);
        if (cursor.moveToFirst()) {
            do {
                Contact contact = ContactFactory.from(cursor);
                contact.setPhones(getPhoneForContact(contact.getId()));
                contacts.add(contact);
                FloUtils.printCursor("getAllContactsWithPhone", cursor);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }

    /**
     * Used to get all contacts
     *
     * @return a list of all contacts,
     * an empty list will be returned if none was found
     */
    public List<Contact> getAllContacts() {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // Phones are not loaded here, unlike the two methods above, so the phones of these
                // contacts are left unset.
                Contact contact = ContactFactory.from(cursor);
                contacts.add(contact);
                FloUtils.printCursor("getAllContacts", cursor);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }
}
