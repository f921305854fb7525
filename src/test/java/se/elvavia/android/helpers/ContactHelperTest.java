/*
 * Checks the contact helpers against an in-process contacts provider that each test fills through
 * ContactsProvider2.add. The first test reads an avatar by email, reads contacts by id and by URI,
 * inserts a contact and then renames it. The other two run ContactUriLoaderTask and collect its
 * result in onPostExecute. The tasks run on the calling thread, and the result only arrives once
 * the main looper is idled.
 */
package se.elvavia.android.helpers;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.android.providers.contacts.ContactsProvider2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.elvavia.android.helpers.contact.ContactFinder;
import se.elvavia.android.helpers.contact.ContactInserter;
import se.elvavia.android.helpers.contact.ContactUpdater;
import se.elvavia.android.models.Contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The contact helpers against the device's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test sees only the contacts it adds itself.
        ContactsProvider2.install();
        // Makes doInBackground run inline on the caller's thread, while onPostExecute is still
        // posted to the main looper, which is why the tests idle it before asserting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void findsTheAvatarByEmailAndInsertsAndRenamesContacts() throws Exception {
        // add returns the new contact's id, which the finder below takes as a string.
        long ada = ContactsProvider2.add(app, "Ada Lovelace", "ada@example.com", "+46 70 1", "file:///ada.png");

        assertEquals(Uri.parse("file:///ada.png"), ContactHelper.getAvatarUriForEmail(app, "ada@example.com"));
        // it asked for contacts/lookup, which needs a lookup key
        assertEquals("Ada Lovelace", new ContactFinder(app).getContactById(Long.toString(ada)).getName());
        // An email no contact has gives null rather than throwing.
        assertNull(ContactHelper.getAvatarUriForEmail(app, "nobody@example.com"));

        // The id returned here is used for both the rename and the URI lookup, so all three calls
        // must agree on one contact.
        long id = new ContactInserter(app).insertContact("Alan");
        new ContactUpdater(app, Long.toString(id)).updateContactDisplayName("Alan Turing");
        assertEquals("Alan Turing", new ContactFinder(app).getContactByUri(
                Uri.parse("content://com.android.contacts/contacts/" + id)).getName());
    }

    /**
     * A picked email URI should load the name, address, initials and every phone of the contact.
     */
    @Test
    public void loadsAPickedContactWithItsAddressAndPhones() {
        ContactsProvider2.add(app, "Ada Lovelace", "ada@example.com", "+46 70 1", null);
        // A one-slot array, because the anonymous task can only write to effectively final locals.
        final Contact[] loaded = new Contact[1];
        new ContactHelper.ContactUriLoaderTask(app) {
            @Override
            protected void onPostExecute(Contact contact) {
                loaded[0] = contact;
            }
        }.execute(ContactsProvider2.pick(app, new Intent().setType(Email.CONTENT_TYPE), "ada@example.com").getData());
        // Runs the posted onPostExecute; without it loaded[0] would still be null.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Ada Lovelace", loaded[0].getName());
        assertEquals("ada@example.com", loaded[0].getEmail());
        // No photo was passed at add, so the expected avatar is the two initials, A and L.
        assertEquals("AL", loaded[0].getAvatar());
        assertArrayEquals(new String[]{"+46 70 1"}, loaded[0].getPhones());
    }

    /**
     * A contact loaded with no email comes back null; one with an email but no phone loads with
     * null phones.
     */
    @Test
    public void aContactWithoutAddressOrPhoneLoadsAsNothingOrWithoutPhones() {
        long noMail = ContactsProvider2.add(app, "No Mail", null, "+46 70 2", null);
        ContactsProvider2.add(app, "No Phone", "np@example.com", null, null);
        final Contact[] loaded = new Contact[2];
        // Index 0 loads by plain contact URI, index 1 by picking an email; the final loop variable
        // lets each task write its own slot.
        for (final int i : new int[]{0, 1}) {
            new ContactHelper.ContactUriLoaderTask(app) {
                @Override
                protected void onPostExecute(Contact contact) {
                    loaded[i] = contact;
                }
            }.execute(i == 0 ? Uri.parse("content://com.android.contacts/contacts/" + noMail)
                    : ContactsProvider2.pick(app, new Intent(), "np@example.com").getData());
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // This contact has a phone but no email, so the task yields nothing at all.
        assertNull(loaded[0]);
        assertNull(loaded[1].getPhones());
    }
}
