/*
 * Changes the display name of the raw contact whose id is given to the constructor, through the
 * BatchUpdater base class aimed at the raw contacts URI.
 */
package se.elvavia.android.helpers.contact;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import se.elvavia.android.helpers.utils.BatchUpdater;

public class ContactUpdater extends BatchUpdater {

    public ContactUpdater( Context context, String _id ) {
        super( context, _id, ContactsContract.RawContacts.CONTENT_URI );
    }

    public void updateContactDisplayName(String name)
            throws RemoteException, OperationApplicationException {
        updateText(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name);
    }
}
