/*
 * Wraps the system SMS and contacts content providers for a messaging screen: it groups recent
 * messages into conversation threads, lists one thread's messages, marks and deletes rows, and
 * sends text through SmsManager after first recording it in the outbox. Every reader checks
 * permissions first and returns an empty list, -1, false or null instead of throwing, so callers
 * need no guards of their own. Contact display names are cached in a shared map that threads()
 * fills through name(), and clearNames() empties it. paymentStatus() links an SMS to the Store
 * queue by parsing its body and looking up the stored status of its transaction id.
 */
package com.jalralix.smsreader;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Read/send SMS directly via content providers. */
public final class SmsRepo {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private SmsRepo() {}

    /**
     * Root SMS URI covering every box, so queries here see inbox, sent, outbox and failed rows
     * alike.
     */
    public static final Uri SMS = Uri.parse("content://sms");
    /**
     * Numeric values of the provider's type column; send() writes TYPE_OUTBOX, and setType() can
     * later move a row to another value.
     */
    public static final int TYPE_IN = 1, TYPE_SENT = 2, TYPE_OUTBOX = 4, TYPE_FAILED = 5, TYPE_QUEUED = 6;
    /**
     * Broadcast action for the send result; send() restricts the intent to this package, so only a
     * receiver in this app gets it.
     */
    public static final String ACTION_SENT = "com.jalralix.smsreader.SMS_SENT";

    /* ---------------- permissions (graceful, never crash) ---------------- */

    public static boolean canRead(Context c) {
        // Runtime permissions exist only from API 23, so older devices are treated as granted by
        // the install-time manifest.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || c.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canContacts(Context c) {
        // Same rule as canRead but for contacts; name() and contacts() fall back to raw numbers or
        // an empty list when this is false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || c.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /* ---------------- threads ---------------- */

    public static final class Thread {
        /**
         * id is the provider thread_id; address, snippet, date and lastOut come from the thread's
         * newest message; unread counts inbox rows with read = 0; count counts all rows seen
         * within the 3000-row window.
         */
        public long id;
        public String address, name, snippet;
        public long date;
        public int unread, count;
        public boolean lastOut;
    }

    /**
     * One provider row as returned by messages(); type holds the raw provider type and status the
     * raw delivery status column.
     */
    public static final class Msg {
        public long id;
        public String address, body;
        public long date;
        public int type, status;
        public boolean read;
    }

    /** newest-first list of conversation threads. */
    public static List<Thread> threads(Context c) {
        // LinkedHashMap keeps insertion order, and rows arrive newest first, so each thread is
        // inserted at its newest message and the values stay newest-first without re-sorting.
        LinkedHashMap<Long, Thread> map = new LinkedHashMap<>();
        if (!canRead(c)) return new ArrayList<>();
        Cursor cur = null;
        try {
            String[] proj = {Telephony.Sms._ID, "thread_id", Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ};
            // The LIMIT is appended to the sort order, so only the newest 3000 messages across all
            // threads are grouped; older rows do not contribute to any thread.
            cur = c.getContentResolver().query(SMS, proj, null, null, "date DESC LIMIT 3000");
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Column indices follow proj: 1 thread_id, 2 address, 3 body, 4 date, 5 type,
                    // 6 read.
                    long tid = cur.getLong(1);
                    Thread t = map.get(tid);
                    // Only the first row met for a thread, its newest, sets the summary fields;
                    // later rows just bump the counters.
                    if (t == null) {
                        t = new Thread();
                        t.id = tid;
                        t.address = nz(cur.getString(2));
                        t.snippet = nz(cur.getString(3));
                        t.date = cur.getLong(4);
                        // Any non-inbox type counts as outgoing; for example, a type 5 failed
                        // message makes lastOut true.
                        t.lastOut = cur.getInt(5) != Telephony.Sms.MESSAGE_TYPE_INBOX;
                        map.put(tid, t);
                    }
                    t.count++;
                    // Example: rows of types 1, 1, 2 with read 0, 1, 1 give count 3 and unread 1.
                    if (cur.getInt(5) == Telephony.Sms.MESSAGE_TYPE_INBOX && cur.getInt(6) == 0) t.unread++;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        List<Thread> out = new ArrayList<>(map.values());
        // Names are looked up after the cursor is closed, with one query per uncached address, and
        // are memoised in NAMES.
        for (Thread t : out) t.name = name(c, t.address);
        return out; // already date DESC
    }

    /** messages of one thread, oldest-first. */
    public static List<Msg> messages(Context c, long threadId) {
        List<Msg> out = new ArrayList<>();
        if (!canRead(c)) return out;
        Cursor cur = null;
        try {
            String[] proj = {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                    Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ, Telephony.Sms.STATUS};
            // Rows are filtered by thread and sorted ascending, so the list reads top to bottom
            // like a chat.
            cur = c.getContentResolver().query(SMS, proj, "thread_id = ?",
                    new String[]{String.valueOf(threadId)}, "date ASC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    Msg m = new Msg();
                    m.id = cur.getLong(0);
                    m.address = nz(cur.getString(1));
                    m.body = nz(cur.getString(2));
                    m.date = cur.getLong(3);
                    m.type = cur.getInt(4);
                    // Any nonzero read value counts as read.
                    m.read = cur.getInt(5) != 0;
                    m.status = cur.getInt(6);
                    out.add(m);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        return out;
    }

    /** find a thread id for an address (creates one if needed). -1 on failure. */
    public static long threadFor(Context c, String address) {
        try {
            // The platform call resolves or creates the thread for the address. If it throws, the
            // fallback only finds an existing thread through the newest message with exactly this
            // address string, so an address with no messages yields -1.
            return Telephony.Threads.getOrCreateThreadId(c, address);
        } catch (Exception e) {
            Cursor cur = null;
            try {
                cur = c.getContentResolver().query(SMS, new String[]{"thread_id"},
                        Telephony.Sms.ADDRESS + " = ?", new String[]{address}, "date DESC LIMIT 1");
                if (cur != null && cur.moveToFirst()) return cur.getLong(0);
            } catch (Exception ignored) {
            } finally {
                if (cur != null) cur.close();
            }
        }
        return -1;
    }

    public static void markRead(Context c, long threadId) {
        try {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.READ, 1);
            // Both read and seen are set, and only unread rows of the thread are matched, so rows
            // that are already read are left as they are.
            v.put("seen", 1);
            c.getContentResolver().update(SMS, v, "thread_id = ? AND read = 0",
                    new String[]{String.valueOf(threadId)});
        } catch (Exception ignored) {
        }
    }

    /** mark every message in the inbox as read. */
    public static void markAllRead(Context c) {
        try {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.READ, 1);
            v.put("seen", 1);
            // Only the inbox URI is updated, with a read = 0 filter, so outgoing rows are
            // untouched.
            c.getContentResolver().update(Uri.parse("content://sms/inbox"), v, Telephony.Sms.READ + " = 0", null);
        } catch (Exception ignored) {
        }
    }

    public static boolean deleteThread(Context c, long threadId) {
        try {
            // Returns true only if at least one row was removed; a thrown exception is reported as
            // false.
            return c.getContentResolver().delete(SMS, "thread_id = ?", new String[]{String.valueOf(threadId)}) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean deleteMessage(Context c, long msgId) {
        try {
            // Addresses a single row by appending the id to the root URI.
            return c.getContentResolver().delete(Uri.parse("content://sms/" + msgId), null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /* ---------------- send ---------------- */

    /**
     * The number in an sms: or smsto: URI as other apps and the phone hand it over, up to any
     * "?" ("smsto:01712345678?body=Hi" gives "01712345678"); null when there is no URI.
     */
    static String recipient(Uri data) {
        return data == null ? null : data.getSchemeSpecificPart().split("\\?")[0];
    }

    /** insert into outbox, then send via SmsManager, reporting to ACTION_SENT. */
    public static void send(Context c, String to, String body) {
        // Stays null when the outbox insert throws; the send still happens, but the result intent
        // then carries no row URI.
        Uri outbox = null;
        try {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.ADDRESS, to);
            v.put(Telephony.Sms.BODY, body);
            v.put(Telephony.Sms.DATE, System.currentTimeMillis());
            v.put(Telephony.Sms.READ, 1);
            v.put("seen", 1);
            v.put(Telephony.Sms.TYPE, TYPE_OUTBOX);
            outbox = c.getContentResolver().insert(Uri.parse("content://sms/outbox"), v);
        } catch (Exception ignore) {
            // sending proceeds even if the outbox insert fails
        }
        SmsManager sm = SmsManager.getDefault();
        // divideMessage splits the body into parts that each fit one SMS; a short body gives a
        // single part and goes through sendTextMessage.
        ArrayList<String> parts = sm.divideMessage(body);
        Intent si = new Intent(ACTION_SENT).setPackage(c.getPackageName());
        if (outbox != null) si.putExtra("uri", outbox.toString());
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass just FLAG_UPDATE_CURRENT.
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(c,
                (int) (System.currentTimeMillis() & 0xFFFF), si, fl);
        if (parts.size() > 1) {
            ArrayList<PendingIntent> pis = new ArrayList<>();
            // Only the last part gets the sent intent, so one ACTION_SENT broadcast reports the
            // whole multipart message; earlier slots are null.
            for (int i = 0; i < parts.size(); i++) pis.add(i == parts.size() - 1 ? pi : null);
            sm.sendMultipartTextMessage(to, null, parts, pis, null);
        } else {
            sm.sendTextMessage(to, null, body, pi, null);
        }
    }

    /**
     * Takes a full row URI string, the same form send() attaches as the "uri" extra, and rewrites
     * only that row's type column; errors are ignored.
     */
    public static void setType(Context c, String uri, int type) {
        try {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.TYPE, type);
            c.getContentResolver().update(Uri.parse(uri), v, null, null);
        } catch (Exception ignored) {
        }
    }

    /* ---------------- contacts ---------------- */

    public static final class Contact {
        public String name, number;
    }

    /**
     * Cache from address to display name, locked on the map itself. Misses are stored too, as the
     * address itself, so each address is queried at most once until clearNames().
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    public static String name(Context c, String address) {
        // Null or empty addresses give "Unknown" without touching the cache.
        if (address == null || address.isEmpty()) return "Unknown";
        synchronized (NAMES) {
            String hit = NAMES.get(address);
            if (hit != null) return hit;
        }
        // The lock is not held during the provider query, so two callers may look up the same
        // address at once; the later put stores the same result.
        String nm = address;
        // PhoneLookup is queried only when UI.isPhone accepts the address and contacts can be
        // read; otherwise the address itself becomes the name.
        if (UI.isPhone(address) && canContacts(c)) {
            Cursor cur = null;
            try {
                cur = c.getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(address)),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                // A contact with a null display name leaves nm as the address.
                if (cur != null && cur.moveToFirst() && cur.getString(0) != null) nm = cur.getString(0);
            } catch (Exception ignored) {
            } finally {
                if (cur != null) cur.close();
            }
        }
        synchronized (NAMES) {
            NAMES.put(address, nm);
        }
        return nm;
    }

    /**
     * Empties the cache so the next name() call queries contacts again.
     */
    public static void clearNames() {
        synchronized (NAMES) {
            NAMES.clear();
        }
    }

    /** all contacts with phone numbers, de-duplicated by name and normalised number. */
    public static List<Contact> contacts(Context c) {
        List<Contact> out = new ArrayList<>();
        if (!canContacts(c)) return out;
        Cursor cur = null;
        try {
            // Rows are sorted by display name, ignoring case.
            cur = c.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, "display_name COLLATE NOCASE ASC");
            HashSet<String> seen = new HashSet<>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    Contact ct = new Contact();
                    ct.name = nz(cur.getString(0));
                    ct.number = nz(cur.getString(1));
                    // Rows without a number are skipped.
                    if (ct.number.isEmpty()) continue;
                    // The key keeps only digits and '+', so "Ann" with "012-34" and "Ann" with
                    // "01234" collide and only the first is kept, while the same number under a
                    // different name is kept.
                    String key = ct.name + "|" + ct.number.replaceAll("[^0-9+]", "");
                    if (seen.add(key)) out.add(ct);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        return out;
    }

    /* ---------------- payment status from the local store ---------------- */

    /** returns the stored status, or "unseen", for a payment SMS body, or null if not a payment. */
    public static String paymentStatus(Context c, String sender, String body) {
        try {
            Prefs p = new Prefs(c);
            // The sender is matched against the configured senders to get a method, the body is
            // parsed with it, and the parsed transaction id is looked up in Store; a null from
            // either of the first two steps means the SMS is not a payment.
            String method = SmsParser.methodFor(sender, p.senders());
            if (method == null) return null;
            SmsParser.Result r = SmsParser.parse(method, body);
            if (r == null) return null;
            String st = Store.get(c).statusOf(r.trxId);
            // A payment that was never queued gives "unseen"; otherwise the stored status string
            // is returned.
            return st == null ? "unseen" : st;
        } catch (Exception e) {
            // Any exception, from parsing or the database, is reported as not a payment.
            return null;
        }
    }

    /**
     * Maps null provider columns to an empty string so callers can use isEmpty() and other string
     * methods without checks.
     */
    static String nz(String s) {
        return s == null ? "" : s;
    }
}
