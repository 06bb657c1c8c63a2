/*
 * Quick reply from an incoming call. The phone's "respond via message" screen hands the default
 * SMS app the caller's number as the intent's data (smsto:01712345678) and the chosen text as
 * Intent.EXTRA_TEXT. The reply goes out through SmsRepo.send, like one typed in a conversation,
 * and the service then stops itself. Android's SMS role requires an app to have this service.
 */
package com.jalralix.smsreader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

/** The RESPOND_VIA_MESSAGE service of gateway mode. */
public class QuickReplyService extends Service {

    /** Sends the intent's text to the number in its data, then stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String to = SmsRepo.recipient(intent.getData());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (to != null && !TextUtils.isEmpty(text)) SmsRepo.send(this, to, text);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The service is only started, never bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
