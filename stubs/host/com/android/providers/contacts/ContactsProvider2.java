/*
 * Imitates the platform contacts provider for host tests with an in-memory database that starts
 * empty on each install. It serves only the addresses in its matcher and supports far fewer writes
 * than the real provider.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * Stands in for the device's contacts provider (authority {@code com.android.contacts}) over an
 * in-memory SQLite database: the contacts, raw contacts and data rows (e-mails, phones) that the
 * app's ContactFinder, ContactInserter, ContactUpdater and the contact picker read and write. One
 * raw contact makes one contact with the same id. Display names are stored as written.
 */
public class ContactsProvider2 extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT = 2, RAW = 3, RAW_ID = 4, DATA = 5, DATA_ID = 6,
            EMAILS = 7, PHONES = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/phones", PHONES);
    }

    private SQLiteDatabase mDb;

    /** Registers a fresh provider with Robolectric under {@code com.android.contacts}. */
    public static ContactsProvider2 install() {
        return Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact as the contacts app would: a raw contact, its e-mail and its phone. */
    public static long add(Context context, String name, String email, String phone, String photo) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name);
        v.put(ContactsContract.Contacts.PHOTO_URI, photo);
        v.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, photo);
        long id = ContentUris.parseId(context.getContentResolver()
                .insert(ContactsContract.RawContacts.CONTENT_URI, v));
        addData(context, id, Email.CONTENT_ITEM_TYPE, email);
        addData(context, id, Phone.CONTENT_ITEM_TYPE, phone);
        return id;
    }

    private static void addData(Context context, long rawId, String mimetype, String value) {
        if (value == null) return;
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put(ContactsContract.Data.DATA1, value);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /**
     * What the contact picker started with this intent hands back when the user picks this
     * address: the e-mail row for an e-mail picker (type {@code Email.CONTENT_TYPE}), else the
     * contact.
     */
    public static Intent pick(Context context, Intent started, String email) {
        Cursor c = context.getContentResolver().query(Email.CONTENT_URI,
                new String[]{Email._ID, Email.CONTACT_ID}, Email.ADDRESS + " = ?", new String[]{email}, null);
        c.moveToFirst();
        Uri picked = Email.CONTENT_TYPE.equals(started.getType())
                ? ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0))
                : ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(1));
        c.close();
        return new Intent().setData(picked);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " display_name_alt TEXT, photo_uri TEXT, photo_thumb_uri TEXT,"
                + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        mDb.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, display_name_alt, photo_uri,"
                + " photo_thumb_uri, 0 AS photo_id, upper(substr(display_name, 1, 1)) AS phonebook_label,"
                + " times_contacted, last_time_contacted, 0 AS contact_presence, EXISTS (SELECT 1 FROM data"
                + " WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
                + " AS has_phone_number FROM raw_contacts r");
        mDb.execSQL("CREATE VIEW data_view AS SELECT d._id, d.raw_contact_id, d.raw_contact_id AS contact_id,"
                + " d.mimetype, d.data1, d.data2, d.data3, c.display_name, c.photo_uri, c.photo_thumb_uri"
                + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACT:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case CONTACTS:
                qb.setTables("contacts");
                break;
            case RAW_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case RAW:
                qb.setTables("raw_contacts");
                break;
            case DATA_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case DATA:
                qb.setTables("data_view");
                break;
            case EMAILS:
            case PHONES:
                qb.setTables("data_view");
                qb.appendWhere("mimetype = '" + (MATCHER.match(uri) == EMAILS
                        ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE) + "'");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * No write here notifies content observers, while the real provider notifies them after its
     * changes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    /**
     * Deletes remove rows outright; the real provider only marks a raw contact deleted when the
     * caller is not a sync adapter.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW:
                return "raw_contacts";
            case DATA:
                return "data";
            default:
                throw new UnsupportedOperationException("Not writable here: " + uri);
        }
    }

    /**
     * Returns null, where the real provider gives the ContactsContract content types such as
     * Contacts.CONTENT_TYPE.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
