/*
 * Shared set-up for the tests: every test runs in Robolectric with the SMS and contacts provider
 * stand-ins registered, a fresh Store, and helpers to start the server stand-in, wait for the
 * app's worker threads, read the screen's texts and drive its dialogs and sheets.
 */
package com.jalralix.smsreader;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.jalralix.smsreader.stub.ContactsProviderStub;
import com.jalralix.smsreader.stub.LedgerlyServer;
import com.jalralix.smsreader.stub.SmsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the host, the phone's providers and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /** The API key the server stand-in accepts. */
    static final String KEY = "key-1234";
    /** A bKash money-received SMS. */
    static final String BKASH = "You have received Tk 1,500.00 from 01712345678. Ref 42. "
            + "Fee Tk 0.00. Balance Tk 2,345.67. TrxID BGH3K9LM2P at 15/12/2026 14:05";

    Application app;
    SmsProviderStub sms;
    ContactsProviderStub contacts;
    LedgerlyServer server;

    /** Registers the stand-ins and starts from an empty Store. */
    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sms = SmsProviderStub.install();
        contacts = ContactsProviderStub.install();
        resetStatics();
    }

    /** Closes the stand-ins and stops the server. */
    @After
    public void tearDownHost() throws Exception {
        if (server != null) server.stop();
        resetStatics();
        sms.close();
        contacts.close();
    }

    /** Store and the service flag live in statics, which outlast one test's application. */
    private static void resetStatics() throws Exception {
        Field f = Store.class.getDeclaredField("instance");
        f.setAccessible(true);
        Store old = (Store) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        KeepAliveService.running = false;
    }

    /** Starts the server stand-in and saves its URL and key as the user would. */
    LedgerlyServer serve() throws Exception {
        server = new LedgerlyServer(0, KEY, true).start();
        new Prefs(app).save(server.url(), KEY, Prefs.DEFAULT_SENDERS, false, true);
        app.getSharedPreferences("reader", 0).edit().putString("kill_url", server.switchUrl())
                .commit();
        return server;
    }

    /** Grants the SMS and contacts permissions the user would allow. */
    void grant() {
        shadowOf(app).grantPermissions("android.permission.READ_SMS",
                "android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS");
    }

    /** Gives the host a telephony SMS service, which SmsManager needs to split and send. */
    static void telephony() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override public IBinder asBinder() { return new Binder(); }
        });
    }

    /** Puts one SMS into the SMS stand-in's box and returns its row. */
    Uri put(String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 0);
        return app.getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    /** Runs the main looper until the condition holds, letting worker threads finish. */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Every shown text under the view, one per line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    /** Appends the text of each visible TextView under v. */
    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** The dialog or sheet shown last. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps row i of the sheet shown last. */
    static void pick(int i) {
        ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the dialog's field and taps its positive button. */
    static void enter(String text) {
        ((TextView) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
