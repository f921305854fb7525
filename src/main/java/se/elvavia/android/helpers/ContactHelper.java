package se.elvavia.android.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Contact look-ups used by lists and forms.
 */
public class ContactHelper {

    /**
     * The thumbnail of the contact with this e-mail address, or null when there is none.
     */
    public static Uri getAvatarUriForEmail(Context context, String email) {
        if (email == null || email.isEmpty()) return null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI},
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[]{email}, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            // no contacts provider or no permission: no avatar
        }
        return null;
    }
}
