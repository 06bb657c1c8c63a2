/*
 * Receives the phone's SMS broadcasts and the app's own send results. SMS_DELIVER reaches only the
 * default SMS app, which must then write the message into the inbox itself; SMS_RECEIVED reaches
 * every app holding RECEIVE_SMS, so as the default app it arrives too and is skipped here to keep
 * one SMS from being handled twice. Multipart messages are joined per sender before the text goes
 * to Engine.onSms. The ACTION_SENT broadcast that SmsRepo.send() asks for moves the outbox row to
 * sent or failed. WAP push (MMS) is received only because the SMS role requires it, and ignored.
 */
package com.jalralix.smsreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Incoming SMS and send results. */
public class SmsDeliverReceiver extends BroadcastReceiver {

    /**
     * Declared separately in the manifest for ACTION_SENT, because the main receiver is guarded
     * by BROADCAST_SMS, which the app's own PendingIntent cannot hold.
     */
    public static final class Sent extends SmsDeliverReceiver {}

    /**
     * Declared separately for WAP_PUSH_DELIVER, guarded by BROADCAST_WAP_PUSH, which Android's SMS
     * role requires; picture messages (MMS) aren't supported, so onReceive ignores the action.
     */
    public static final class Mms extends SmsDeliverReceiver {}

    /** True when this app is the default SMS app, and so gets SMS_DELIVER and may write SMS. */
    static boolean isDefault(Context c) {
        return c.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(c));
    }

    /**
     * Dispatches on the action: the send result updates the row named by the "uri" extra, and an
     * incoming SMS is joined, stored when delivered to the default app, and handed to Engine.
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        if (SmsRepo.ACTION_SENT.equals(action)) {
            // send() leaves the extra out when its outbox insert failed, so there is no row to
            // move then.
            String uri = intent.getStringExtra("uri");
            if (uri != null) SmsRepo.setType(c, uri, getResultCode() == Activity.RESULT_OK
                    ? SmsRepo.TYPE_SENT : SmsRepo.TYPE_FAILED);
            return;
        }
        boolean deliver = Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action);
        if (!deliver && !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) return;
        // The default app gets both broadcasts for one SMS; only SMS_DELIVER is handled then.
        if (!deliver && isDefault(c)) return;

        // The parts of a long SMS arrive together in one intent; their bodies are joined per
        // sender in arrival order, so "Tk 500 rec" + "eived" becomes one "Tk 500 received".
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null) return;
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        for (SmsMessage m : parts) {
            if (m == null) continue;
            String from = SmsRepo.nz(m.getOriginatingAddress());
            StringBuilder b = bodies.get(from);
            if (b == null) {
                b = new StringBuilder();
                bodies.put(from, b);
            }
            b.append(SmsRepo.nz(m.getMessageBody()));
        }
        for (Map.Entry<String, StringBuilder> e : bodies.entrySet()) {
            String body = e.getValue().toString();
            if (deliver) saveToInbox(c, e.getKey(), body);
            Engine.onSms(c, e.getKey(), body);
        }
    }

    /**
     * Writes one received SMS into the inbox as unread and unseen; the provider gives it a thread.
     * A failed write is ignored so the SMS still reaches Engine.
     */
    private static void saveToInbox(Context c, String address, String body) {
        try {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.ADDRESS, address);
            v.put(Telephony.Sms.BODY, body);
            v.put(Telephony.Sms.DATE, System.currentTimeMillis());
            v.put(Telephony.Sms.READ, 0);
            v.put("seen", 0);
            v.put(Telephony.Sms.TYPE, SmsRepo.TYPE_IN);
            c.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
        } catch (Exception ignored) {
        }
    }
}
