package ru.lordanix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * Test fixture: the device's address book (authority com.android.contacts) in memory. It takes the raw contacts and
 * data rows that the app inserts and answers the contacts and phones queries from them; the test adds its own entries.
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers an empty address book for this test. */
    public static AddressBook install() {
        return Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT trim(ifnull(data2, '') || ' ' || ifnull(data3, '')) FROM data"
                + " WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " (SELECT count(*) > 0 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM raw_contacts r");
        db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1, data2 FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /** An entry as the user would type it on the device: given name and one number of a Phone.TYPE_* type. */
    public void add(String name, String number, int type) {
        ContentValues raw = new ContentValues();
        raw.putNull("account_type");
        long id = db.insert("raw_contacts", null, raw);
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", id);
        row.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        row.put("data2", name);
        db.insert("data", null, row);
        row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        row.put("data1", number);
        row.put("data2", type);
        db.insert("data", null, row);
    }

    /** Rows of the data table: (raw contact, mimetype, data1, data2, data3, data15) in insertion order. */
    public Cursor data() {
        return db.query("data", new String[]{"raw_contact_id", "mimetype", "data1", "data2", "data3", "data15"}, null, null, null, null, "_id");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
