/*
 * The main screen's system rows, onboarding, and the background parts the host starts.
 */
package com.jalralix.smsreader;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jalralix.smsreader.stub.SmsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Service, gateway mode, permissions, onboarding, receivers, the retry job. */
public class SystemTest extends Host {

    /** The host offers the SMS role. */
    @Before
    public void offerRole() {
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
    }

    /** Resume restarts the wanted service; the switch stops, starts it. */
    @Test
    public void alwaysOnSwitchStartsAndStopsService() throws Exception {
        serve();
        new Prefs(app).save(server.url(), KEY, Prefs.DEFAULT_SENDERS, true, true);
        Activity a = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        ComponentName svc = new ComponentName(app, KeepAliveService.class);
        assertEquals(svc, shadowOf(app).getNextStartedService().getComponent());
        tap(a, "Always-on service");
        assertEquals(svc, shadowOf(app).getNextStoppedService().getComponent());
        tap(a, "Always-on service");
        assertEquals(svc, shadowOf(app).getNextStartedService().getComponent());
    }

    /** The dialog asks for the role, the result toasts, then "on". */
    @Test
    public void gatewayModeRequestsRoleAndReportsResult() {
        Activity a = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        tap(a, "Default SMS app");
        assertEquals("Turn on gateway mode?", shadowOf(dialog()).getTitle());
        dialog().getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(a).receiveResult(roleRequest(a), Activity.RESULT_OK, null);
        assertEquals("Gateway mode is on", ShadowToast.getTextOfLatestToast());
        tap(a, "Default SMS app");
        assertEquals("Gateway mode is on", shadowOf(dialog()).getTitle());
    }

    /** Permission and block, battery, autostart, App info. */
    @Test
    public void permissionBatteryAndAutostartRowsOpenTheirScreens() {
        Activity a = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        tap(a, "SMS permission");
        String[] p = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.RECEIVE_SMS,android.permission.READ_SMS",
                p[0] + "," + p[1]);
        a.onRequestPermissionsResult(10, p, new int[]{-1, -1, -1});
        assertEquals("Permission blocked", shadowOf(dialog()).getTitle());
        tap(a, "Battery optimization");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        tap(a, "Background & autostart");
        pick(0);
        assertNotNull(shadowOf(a).getNextStartedActivity().getComponent());
        tap(a, "Background & autostart");
        pick(1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    /** The button asks for the role; as default app it closes. */
    @Test
    public void onboardingRequestsRoleAndClosesWhenDefault() {
        ActivityController<OnboardingActivity> c =
                Robolectric.buildActivity(OnboardingActivity.class).setup();
        tap(c.get(), "Set as default");
        roleRequest(c.get());
        assertFalse(c.get().isFinishing());
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }

    /** An SMS joined, uploaded, stored as default; send results. */
    @Test
    public void receiverHandlesSmsAndSendResults() throws Exception {
        serve();
        app.sendBroadcast(sms("android.provider.Telephony.SMS_RECEIVED"));
        waitUpload();
        assertEquals("bKash", new Prefs(app).diag("last_broadcast"));
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        app.sendBroadcast(sms("android.provider.Telephony.SMS_DELIVER"));
        ShadowLooper.idleMainLooper();
        assertEquals(BKASH + ",", column("content://sms/inbox", "body"));
        // The send result marks the outbox row sent or failed
        telephony();
        for (int code : new int[]{Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE}) {
            SmsRepo.send(app, "01711111111", "hi");
            shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                    .send(app, code, null);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("1,2,5,", column("content://sms", "type")); // inbox, sent, failed
    }

    /** Gateway mode's quick reply: the reply goes to the outbox and to SmsManager, then stops. */
    @Test
    public void quickReplySendsTextToCaller() {
        telephony();
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Intent i = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                Uri.parse("smsto:01711111111")).putExtra(Intent.EXTRA_TEXT, "In a meeting");
        assertEquals(QuickReplyService.class.getName(),
                app.getPackageManager().resolveService(i, 0).serviceInfo.name);
        QuickReplyService s = Robolectric.buildService(QuickReplyService.class, i).create()
                .startCommand(0, 1).get();
        assertEquals("In a meeting,", column("content://sms/outbox", "body"));
        assertEquals("01711111111", shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** One periodic job; a run uploads and prunes. */
    @Test
    public void retryJobUploadsAndPrunes() throws Exception {
        RetryJob.schedulePeriodic(app);
        RetryJob.schedulePeriodic(app);
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0)
                .isPeriodic());
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        serve();
        Store st = Store.get(app);
        st.add(SmsParser.parse("bKash", BKASH));
        st.add(SmsParser.parse("bKash", BKASH.replace("BGH3K9LM2P", "OLD1")));
        st.getWritableDatabase().execSQL(
                "UPDATE msgs SET status='sent', created=1 WHERE trx='OLD1'");
        final RetryJob job = Robolectric.buildService(RetryJob.class).create().get();
        job.onStartJob(null);
        until(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(job).getIsJobFinished(); }
        });
        assertEquals(Store.SENT, st.statusOf("BGH3K9LM2P"));
        assertNull(st.statusOf("OLD1"));
    }

    /** The service uploads inbox payments, records errors. */
    @Test
    public void keepAliveServiceScansInboxAndRecordsErrors() throws Exception {
        serve();
        grant();
        put("inbox", "bKash", BKASH, System.currentTimeMillis());
        KeepAliveService k = Robolectric.buildService(KeepAliveService.class).create().get();
        assertTrue(KeepAliveService.running);
        assertNotNull(shadowOf(k).getLastForegroundNotification());
        waitUpload();
        assertEquals("1 new", new Prefs(app).diag("last_scan"));
        k.onDestroy();
        assertFalse(KeepAliveService.running);
        // the phone's SMS provider fails
        ShadowContentResolver.registerProviderInternal("sms", new SmsProviderStub() {
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                throw new IllegalStateException("down");
            }
        });
        k = Robolectric.buildService(KeepAliveService.class).create().get();
        until(new Callable<Boolean>() {
            public Boolean call() { return new Prefs(app).diag("service_error").equals("down"); }
        });
        k.onDestroy();
    }

    /** Checks the role request a started; makes the app default. */
    private Intent roleRequest(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, i.getAction());
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        return i;
    }

    /** Waits until the server holds Host.BKASH's trx id. */
    private void waitUpload() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return server.trxIds().contains("BGH3K9LM2P"); }
        });
    }

    /** An SMS broadcast of Host.BKASH from "bKash" in two UCS2 PDUs. */
    private static Intent sms(String action) throws Exception {
        Object[] pdus = {BKASH.substring(0, 63), BKASH.substring(63)};
        for (int i = 0; i < 2; i++) {
            byte[] ud = ((String) pdus[i]).getBytes("UTF-16BE");
            // DELIVER from 7-bit "bKash", UCS2, time, length, text
            byte[] h = {0, 4, 9, (byte) 0xD0, (byte) 0xE2, 0x65, 0x78, (byte) 0x8E, 6, 0, 8,
                    0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) ud.length};
            pdus[i] = Arrays.copyOf(h, 19 + ud.length);
            System.arraycopy(ud, 0, pdus[i], 19, ud.length);
        }
        return new Intent(action).putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    /** The column's values in the URI's rows, comma-ended. */
    private String column(String uri, String col) {
        Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[]{col}, null, null,
                "_id");
        String s = "";
        while (c.moveToNext()) s += c.getString(0) + ",";
        c.close();
        return s;
    }

    /** Taps the nearest clickable view around the text s. */
    private static void tap(Activity a, String s) {
        ArrayList<View> l = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        View v = l.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }
}
