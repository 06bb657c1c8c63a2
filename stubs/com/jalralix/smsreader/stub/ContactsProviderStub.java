/*
 * Stand-in for the phone's own contacts provider (authority "com.android.contacts"), which a
 * real phone ships and Robolectric lacks. One SQLite table holds phone rows (a display name and
 * a number). It serves what SmsRepo uses: the phone lookup
 * content://com.android.contacts/phone_lookup/<number>, which matches numbers by their digits and
 * also on the last ten digits, so "+8801711000000" finds "01711000000"; and the phone list
 * content://com.android.contacts/data/phones, which also takes inserts so tests and the host
 * start can add contacts. install() registers it in the Robolectric host.
 */
package com.jalralix.smsreader.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

/** SQLite-backed stand-in for ContactsContract's PhoneLookup and CommonDataKinds.Phone. */
public class ContactsProviderStub extends ContentProvider {

    /** The database, opened in onCreate. */
    private Db db;

    /** Creates and registers the provider for "com.android.contacts"; close() it at the end. */
    public static ContactsProviderStub install() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class,
                "com.android.contacts");
    }

    /** Adds a contact with one phone number, as an insert on data/phones does. */
    public void add(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        insert(Uri.parse("content://com.android.contacts/data/phones"), v);
    }

    /** Closes the SQLite helper. */
    public void close() {
        db.close();
    }

    /** Opens the database file. */
    @Override
    public boolean onCreate() {
        db = new Db(getContext());
        return true;
    }

    /**
     * phone_lookup/<number> gives the matching rows as _id, display_name and number columns;
     * data/phones gives the phone rows (display_name, data1) with the caller's selection and sort.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            return lookup(uri.getLastPathSegment(), projection);
        }
        return db.getReadableDatabase().query("phones", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /** Adds a phone row on data/phones; returns content://com.android.contacts/data/<id>. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.getWritableDatabase().insert("phones", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse("content://com.android.contacts/data/" + id);
    }

    /** Contacts are only added here. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Contacts are only added here. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** No MIME types are served. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Rows whose number has the same digits as the looked-up one, or the same last ten digits
     * when both have at least ten; a null projection gives _id, display_name and number.
     */
    private Cursor lookup(String number, String[] projection) {
        String[] cols = projection != null ? projection
                : new String[]{"_id", "display_name", "number"};
        MatrixCursor out = new MatrixCursor(cols);
        String want = digits(number);
        Cursor c = db.getReadableDatabase().query("phones",
                new String[]{"_id", "display_name", "data1"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String have = digits(c.getString(2));
                boolean same = have.equals(want) || (have.length() >= 10 && want.length() >= 10
                        && have.endsWith(want.substring(want.length() - 10)));
                if (want.isEmpty() || !same) continue;
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    if ("_id".equals(cols[i])) row[i] = c.getLong(0);
                    else if ("display_name".equals(cols[i])) row[i] = c.getString(1);
                    else if ("number".equals(cols[i])) row[i] = c.getString(2);
                }
                out.addRow(row);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** The digits of a number, "" for null: "+880 1711-000000" gives "8801711000000". */
    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** The SQLite file with the phones table. */
    private static final class Db extends SQLiteOpenHelper {

        /** Opens (or creates) stub-contacts.db in the app's database folder. */
        Db(Context c) {
            super(c, "stub-contacts.db", null, 1);
        }

        /** display_name and data1 are the names ContactsContract uses for a phone row. */
        @Override
        public void onCreate(SQLiteDatabase d) {
            d.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "display_name TEXT, data1 TEXT)");
        }

        /** Only one version exists. */
        @Override
        public void onUpgrade(SQLiteDatabase d, int from, int to) {
        }
    }
}
