/*
 * Keeps one SQLite table of parsed payment SMS, keyed by a unique transaction id, and serves as a
 * retry queue. add() queues each new transaction as pending and silently ignores repeats; mark()
 * records the outcome of each attempt, and pending() returns up to 50 pending or error rows,
 * newest first. retryErrors() moves error rows back to pending, and prune() deletes sent and
 * exists rows older than thirty days. All access goes through one process-wide instance with
 * synchronized methods.
 */
package com.jalralix.smsreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** A queue of parsed payment SMS, de-duplicated on transaction id. */
public final class Store extends SQLiteOpenHelper {

    /**
     * Values stored in the status column; pending() and prune() repeat them as SQL literals, so
     * the strings must stay in step.
     */
    public static final String PENDING = "pending";
    public static final String SENT = "sent";
    public static final String EXISTS = "exists";
    public static final String ERROR = "error";      // will be retried

    /**
     * One row of msgs as read by query(); trx is the transaction id and tries is the number of
     * mark() calls.
     */
    public static final class Msg {
        public long id;
        public String trx, amount, method, sender, status, info;
        public long created;
        public int tries;
    }

    private static Store instance;

    /**
     * Lazily created singleton built on the application context, so the helper holds no activity.
     */
    public static synchronized Store get(Context c) {
        if (instance == null) instance = new Store(c.getApplicationContext());
        return instance;
    }

    private Store(Context c) {
        // Schema version 1 in the file kh_sms.db.
        super(c, "kh_sms.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // trx is UNIQUE NOT NULL, which lets add() detect duplicates; tries defaults to 0.
        db.execSQL("CREATE TABLE msgs ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "trx TEXT UNIQUE NOT NULL, "
                + "amount TEXT, method TEXT, sender TEXT, "
                + "status TEXT NOT NULL, info TEXT, "
                + "tries INTEGER DEFAULT 0, created INTEGER, updated INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
    }

    /** true if this was a NEW transaction, false if duplicate. */
    public synchronized boolean add(SmsParser.Result r) {
        ContentValues cv = new ContentValues();
        cv.put("trx", r.trxId);
        cv.put("amount", r.amount);
        cv.put("method", r.method);
        cv.put("sender", r.senderNumber);
        cv.put("status", PENDING);
        cv.put("created", System.currentTimeMillis());
        cv.put("updated", System.currentTimeMillis());
        // CONFLICT_IGNORE makes a repeated trx return -1 instead of throwing. Adding the same
        // transaction twice gives true, then false, and the existing row keeps its status.
        return getWritableDatabase().insertWithOnConflict("msgs", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public synchronized void mark(long id, String status, String info) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("info", info);
        cv.put("updated", System.currentTimeMillis());
        getWritableDatabase().update("msgs", cv, "id=?", new String[]{String.valueOf(id)});
        // tries is incremented on every mark whatever the status, so it counts attempts rather
        // than failures.
        getWritableDatabase().execSQL("UPDATE msgs SET tries = tries + 1 WHERE id = ?",
                new Object[]{id});
    }

    public synchronized List<Msg> pending() {
        // Error rows are returned alongside pending ones, so they are retried with no separate
        // step; at most 50 rows, highest id first.
        return query("status IN ('pending','error')", 50);
    }

    public synchronized List<Msg> recent(int limit) {
        return query(null, limit);
    }

    public synchronized int count(String status) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM msgs WHERE status=?", new String[]{status});
        try {
            // No row gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized String statusOf(String trxId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT status FROM msgs WHERE trx=?", new String[]{trxId});
        try {
            // Null when the transaction was never queued, which paymentStatus() turns into
            // "unseen".
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void retryErrors() {
        // Only the status is reset; tries keeps its count.
        getWritableDatabase().execSQL("UPDATE msgs SET status='pending' WHERE status='error'");
    }

    /** keep the queue small — drop handled rows older than 30 days */
    public synchronized void prune() {
        // Thirty days is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms; the long literal keeps the
        // product from overflowing int.
        long cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        // Only sent and exists rows are removed, so pending and error rows remain however old they
        // are.
        getWritableDatabase().execSQL(
                "DELETE FROM msgs WHERE status IN ('sent','exists') AND created < ?",
                new Object[]{cutoff});
    }

    private List<Msg> query(String where, int limit) {
        List<Msg> out = new ArrayList<>();
        // All columns are read, ordered by id descending, with the limit passed as text as
        // SQLiteDatabase.query expects.
        Cursor c = getReadableDatabase().query("msgs", null, where, null, null, null,
                "id DESC", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                Msg m = new Msg();
                // Columns are looked up by name, so the mapping does not depend on the table's
                // column order.
                m.id = c.getLong(c.getColumnIndexOrThrow("id"));
                m.trx = c.getString(c.getColumnIndexOrThrow("trx"));
                m.amount = c.getString(c.getColumnIndexOrThrow("amount"));
                m.method = c.getString(c.getColumnIndexOrThrow("method"));
                m.sender = c.getString(c.getColumnIndexOrThrow("sender"));
                m.status = c.getString(c.getColumnIndexOrThrow("status"));
                m.info = c.getString(c.getColumnIndexOrThrow("info"));
                m.created = c.getLong(c.getColumnIndexOrThrow("created"));
                m.tries = c.getInt(c.getColumnIndexOrThrow("tries"));
                out.add(m);
            }
        } finally {
            c.close();
        }
        return out;
    }
}
