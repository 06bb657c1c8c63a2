/*
 * Stand-in for the phone's own SMS provider (authority "sms") and its thread-id lookup
 * (authority "mms-sms"), which a real phone ships and Robolectric lacks. One SQLite file holds
 * the messages and one thread per recipient set. It serves what SmsRepo and the receiver use:
 * content://sms for every row, the boxes content://sms/inbox, /sent, /outbox, /failed and /queued
 * (a box filters queries by type and sets the type on insert), single rows content://sms/<id> and
 * content://sms/<box>/<id>, and content://mms-sms/threadID?recipient=<address>, which
 * Telephony.Threads.getOrCreateThreadId queries. Every write that changes rows notifies its URI,
 * so ContentObservers on content://sms fire. install() registers it in the Robolectric host.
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
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** SQLite-backed stand-in for content://sms and content://mms-sms/threadID. */
public class SmsProviderStub extends ContentProvider {

    /** Box path segments, indexed by the type value they stand for; "" where no box exists. */
    private static final String[] BOXES = {"", "inbox", "sent", "", "outbox", "failed", "queued"};

    /** The database, opened in onCreate. */
    private Db db;

    /**
     * Creates the provider for authority "sms", registers the same instance for "mms-sms" and
     * returns it; call close() at the end of the test.
     */
    public static SmsProviderStub install() {
        SmsProviderStub p = Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", p);
        return p;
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

    /** Rows of the URI's box or single row, with the caller's selection and sort order. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            // Telephony.Threads reads column 0 of the first row.
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            c.addRow(new Object[]{threadId(uri.getQueryParameters("recipient"))});
            return c;
        }
        Where w = where(uri, selection, selectionArgs);
        // The sort order goes after ORDER BY as it is, so "date DESC LIMIT 3000" works.
        return db.getReadableDatabase().query("sms", projection, w.sql, w.args, null, null,
                sortOrder);
    }

    /** Adds a row, taking the box's type and the address's thread; returns content://sms/<id>. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = boxType(uri.getPathSegments());
        if (type > 0) v.put("type", type);
        if (!v.containsKey("thread_id")) {
            v.put("thread_id", threadId(Arrays.asList(v.getAsString("address"))));
        }
        long id = db.getWritableDatabase().insert("sms", null, v);
        Uri row = Uri.parse("content://sms/" + id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    /** Updates the URI's rows that match the selection. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        int n = db.getWritableDatabase().update("sms", values, w.sql, w.args);
        // Only a real change notifies, so an observer that marks rows read on each reload does
        // not trigger itself forever.
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** Deletes the URI's rows that match the selection. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        int n = db.getWritableDatabase().delete("sms", w.sql, w.args);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** No MIME types are served. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A selection with its arguments. */
    private static final class Where {
        /** The WHERE clause without the keyword; null for every row. */
        String sql;
        /** Values for the clause's ? marks. */
        String[] args;
    }

    /**
     * Adds the URI's box type and row id to the caller's selection: content://sms/inbox/7 with
     * "read = 0" becomes "(read = 0) AND type = ? AND _id = ?" with the arguments "1", "7".
     */
    private static Where where(Uri uri, String selection, String[] selectionArgs) {
        List<String> parts = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (selection != null && !selection.isEmpty()) {
            parts.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        List<String> seg = uri.getPathSegments();
        int type = boxType(seg);
        if (type > 0) {
            parts.add("type = ?");
            args.add(String.valueOf(type));
        }
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (last.matches("[0-9]+")) {
            parts.add("_id = ?");
            args.add(last);
        }
        Where w = new Where();
        w.sql = parts.isEmpty() ? null : String.join(" AND ", parts);
        w.args = args.toArray(new String[0]);
        return w;
    }

    /** The type value of the URI's box segment, or 0 when the URI names no box. */
    private static int boxType(List<String> seg) {
        if (seg.isEmpty()) return 0;
        int i = Arrays.asList(BOXES).indexOf(seg.get(0));
        return i > 0 ? i : 0;
    }

    /**
     * The thread of a recipient set, created on first use; the same set in any order gives the
     * same id, and one address gives what the mms-sms lookup gives for it.
     */
    private synchronized long threadId(List<String> recipients) {
        List<String> sorted = new ArrayList<>(recipients);
        Collections.sort(sorted);
        String key = String.join(" ", sorted);
        SQLiteDatabase d = db.getWritableDatabase();
        Cursor c = d.query("threads", new String[]{"_id"}, "recipients = ?", new String[]{key},
                null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipients", key);
        return d.insert("threads", null, v);
    }

    /** The SQLite file with the sms and threads tables. */
    private static final class Db extends SQLiteOpenHelper {

        /** Opens (or creates) stub-sms.db in the app's database folder. */
        Db(Context c) {
            super(c, "stub-sms.db", null, 1);
        }

        /** Columns as the phone's provider names them; status -1 means no delivery report. */
        @Override
        public void onCreate(SQLiteDatabase d) {
            d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "thread_id INTEGER, address TEXT, body TEXT, date INTEGER, "
                    + "type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT -1)");
            d.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "recipients TEXT UNIQUE)");
        }

        /** Only one version exists. */
        @Override
        public void onUpgrade(SQLiteDatabase d, int from, int to) {
        }
    }
}
