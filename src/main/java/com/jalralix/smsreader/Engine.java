/*
 * Joins the SMS side of the reader to the upload side. scanInbox() reads recent inbox messages
 * and queues the payments it finds from configured senders, catching anything the live SMS
 * broadcast missed; onSms() handles one incoming SMS as the receiver hands it over; flushAsync()
 * uploads the queue on a new worker thread so callers on the main thread never wait on the
 * network. Each entry records its diagnostic ("last_scan", "last_broadcast") for the main screen.
 */
package com.jalralix.smsreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

/** Finds payment SMS, queues them in Store and starts uploads. */
public final class Engine {

    /** Static helpers only; the class is never instantiated. */
    private Engine() {}

    /** The provider's inbox, which scanInbox() reads. */
    private static final Uri INBOX = Uri.parse("content://sms/inbox");

    /**
     * Parses the inbox messages of the last hours and queues every payment from a configured
     * sender; returns how many were new to the queue. Does nothing, and returns 0, without
     * permission to read SMS. Records "last_scan" after a scan.
     */
    public static int scanInbox(Context c, int hours) {
        if (!SmsRepo.canRead(c)) return 0;
        Prefs p = new Prefs(c);
        String senders = p.senders();
        Store st = Store.get(c);
        long since = System.currentTimeMillis() - hours * 3_600_000L;
        int added = 0;
        Cursor cur = c.getContentResolver().query(INBOX,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
                Telephony.Sms.DATE + " >= ?", new String[]{String.valueOf(since)},
                Telephony.Sms.DATE + " DESC");
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    String method = SmsParser.methodFor(cur.getString(0), senders);
                    if (method == null) continue;
                    SmsParser.Result r = SmsParser.parse(method, cur.getString(1));
                    if (r != null && st.add(r)) added++;
                }
            } finally {
                cur.close();
            }
        }
        p.setDiag("last_scan", added + " new");
        return added;
    }

    /** Runs Uploader.flush on a new worker thread and returns at once. */
    public static void flushAsync(Context c) {
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                Uploader.flush(app);
            }
        }, "reader-flush").start();
    }

    /**
     * Handles one incoming SMS: records "last_broadcast", and when forwarding is on and the body
     * is a payment from a configured sender, queues it and starts an upload in the background.
     */
    public static void onSms(Context c, String sender, String body) {
        Prefs p = new Prefs(c);
        p.setDiag("last_broadcast", sender == null ? "" : sender);
        if (!p.enabled()) return;
        String method = SmsParser.methodFor(sender, p.senders());
        if (method == null) return;
        SmsParser.Result r = SmsParser.parse(method, body);
        if (r == null) return;
        Store.get(c).add(r);
        flushAsync(c);
    }
}
