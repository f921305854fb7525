package se.elvavia.android.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import se.elvavia.android.helpers.contact.ContactFinder;
import se.elvavia.android.models.Contact;

/**
 * The device's contacts as the forms and the timeline rows need them.
 */
public class ContactHelper {

    /**
     * The photo address of the contact with this e-mail address, or null when there is none (or no
     * contacts provider).
     */
    public static Uri getAvatarUriForEmail(Context context, String email) {
        if (email == null || email.isEmpty()) return null;
        try {
            return new ContactFinder(context).getThumbnailForEmail(email);
        } catch (RuntimeException e) {
            // no contacts provider or no permission: no avatar
            return null;
        }
    }

    /**
     * Loads a picked contact with its e-mail address and phones. The e-mail picker hands back an
     * e-mail row ({@code .../data/N}), the plain contact picker a contact ({@code .../contacts/N}),
     * whose first address is taken. Gives null when the contact has no e-mail address.
     */
    public static class ContactUriLoaderTask extends AsyncTask<Uri, Void, Contact> {

        private final Context context;

        public ContactUriLoaderTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Contact doInBackground(Uri... uris) {
            Uri picked = uris[0];
            String[] projection = {Email.CONTACT_ID, Email.ADDRESS};
            Cursor c = picked.getPathSegments().get(0).equals("data")
                    ? context.getContentResolver().query(picked, projection, null, null, null)
                    : context.getContentResolver().query(Email.CONTENT_URI, projection,
                    Email.CONTACT_ID + " = ?", new String[]{picked.getLastPathSegment()}, null);
            if (c == null) {
                return null;
            }
            long contactId = -1;
            String email = null;
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
                email = c.getString(1);
            }
            c.close();
            if (email == null) {
                return null;
            }
            ContactFinder finder = new ContactFinder(context);
            Contact contact = finder.getContactByUri(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            if (contact == null) {
                return null;
            }
            contact.setEmail(email);
            String[] phones = finder.getPhoneForContact(contact.getId());
            // The forms read phones[0] whenever phones is set, so none is null, not empty.
            contact.setPhones(phones.length > 0 ? phones : null);
            return contact;
        }
    }
}
