/*
 * The reader's main screen driven through its own rows, dialogs and sheets
 * against the server stand-in, the SMS provider stand-in and the Store.
 */
package com.jalralix.smsreader;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's status, settings, diagnostics and payment list. */
public class ReaderActivityTest extends Host {

    /** The screen under test. */
    private ActivityController<ReaderActivity> c;

    /** Starts the screen. */
    private void start() {
        c = Robolectric.buildActivity(ReaderActivity.class).setup();
    }

    /** The screen's root view. */
    private View root() {
        return c.get().findViewById(android.R.id.content);
    }

    /** The first TextView reading s under v, or with tap the clickable view holding it. */
    private static View find(View v, String s, boolean tap, View row) {
        if (tap && v.isClickable()) row = v;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())
                && (!tap || row != null)) return tap ? row : v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s, tap, row);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the row showing s. */
    private void tap(String s) {
        find(root(), s, true, null).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The hero counter labelled s. */
    private String count(String s) {
        View l = find(root(), s, false, null);
        return ((TextView) ((ViewGroup) l.getParent()).getChildAt(0)).getText().toString();
    }

    /** The text colour of the hero chip labelled s. */
    private int chip(String s) {
        return ((TextView) find(root(), s, false, null)).getCurrentTextColor();
    }

    /** Waits until the screen shows s. */
    private void shows(final String s) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return texts(root()).contains(s); }
        });
    }

    /** Waits until the latest dialog has the title t. */
    private static void titled(final String t) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null && t.equals(shadowOf(dialog()).getTitle().toString());
            }
        });
    }

    /** Runs the five-second tick. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Queues a payment. */
    private void add(String trx, String amount) {
        SmsParser.Result r = new SmsParser.Result();
        r.trxId = trx;
        r.amount = amount;
        r.method = "bKash";
        r.senderNumber = "01712345678";
        Store.get(app).add(r);
    }

    /** The clipboard's text. */
    private String clip() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** "Finish setup" with red chips, then active after a ping on resume; counters tick. */
    @Test
    public void heroFollowsSetupPingAndStore() throws Exception {
        start();
        assertTrue(texts(root()).contains("Finish setup\nAdd your server URL and API key below"));
        assertEquals(UI.ERR, chip("SMS"));
        assertEquals(UI.ERR, chip("Server"));
        serve();
        grant();
        add("T1", "10");
        add("T2", "20");
        add("T3", "30");
        Store st = Store.get(app);
        st.mark(st.recent(3).get(0).id, Store.SENT, "OK");
        st.mark(st.recent(3).get(1).id, Store.ERROR, "Server error 500");
        c.pause().resume();
        shows("Reader is active");
        assertEquals(UI.ON, chip("Server"));
        assertEquals(UI.ON, chip("SMS"));
        assertEquals("1", count("Sent"));
        assertEquals("1", count("Pending"));
        assertEquals("1", count("Failed"));
        add("T4", "40");
        tick();
        assertEquals("2", count("Pending"));
    }

    /** URL must start with http; key saved trimmed; blank senders restore defaults. */
    @Test
    public void editorsValidateAndSave() {
        start();
        Prefs p = new Prefs(app);
        tap("Server URL");
        enter("ftp://x");
        assertEquals("Enter a full URL starting with https://", ShadowToast.getTextOfLatestToast());
        assertEquals("", p.url());
        tap("Server URL");
        enter(" http://127.0.0.1:1/api/reader ");
        assertEquals("http://127.0.0.1:1/api/reader", p.url());
        tap("API key");
        enter("  abc123  ");
        assertEquals("abc123", p.apiKey());
        assertTrue(texts(root()).contains("••••••••c123"));
        tap("Sender list");
        enter("bKash=bKash");
        assertEquals("bKash=bKash", p.senders());
        tap("Sender list");
        enter("  ");
        assertEquals(Prefs.DEFAULT_SENDERS, p.senders());
    }

    /** The saved phone name reaches the server with the next ping. */
    @Test
    public void phoneNameCarriedByPing() throws Exception {
        serve();
        start();
        tap("Phone name");
        enter(" Till 2 ");
        assertEquals("Till 2", new Prefs(app).deviceName());
        until(new Callable<Boolean>() {
            public Boolean call() { return server.pingNames().contains("Till 2"); }
        });
    }

    /** Key editor without setup; "Connected" with the server's answer; wrong key fails. */
    @Test
    public void testConnectionShowsServerAnswer() throws Exception {
        start();
        tap("Test connection");
        titled("API key");
        serve();
        tap("Test connection");
        titled("Connected");
        assertEquals("Connected to Ledgerly stand-in", shadowOf(dialog()).getMessage().toString());
        new Prefs(app).save(server.url(), "bad", Prefs.DEFAULT_SENDERS, false, true);
        tap("Test connection");
        titled("Connection failed");
        assertEquals("Wrong API key", shadowOf(dialog()).getMessage().toString());
    }

    /** Turning forwarding off saves it and pauses the hero; on again resumes. */
    @Test
    public void forwardSwitchPauses() throws Exception {
        serve();
        grant();
        start();
        tap("Forward payment SMS");
        assertFalse(new Prefs(app).enabled());
        assertTrue(texts(root()).contains("Forwarding is paused"));
        tap("Forward payment SMS");
        assertTrue(new Prefs(app).enabled());
        shows("Reader is active");
    }

    /** A payment in the inbox is found, queued and uploaded, with a toast and a list row. */
    @Test
    public void scanInboxQueuesAndUploads() throws Exception {
        grant();
        serve();
        put("inbox", "bKash", BKASH, System.currentTimeMillis());
        start();
        tap("Scan inbox");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "Found 1 new payment".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(Store.SENT, Store.get(app).statusOf("BGH3K9LM2P"));
        assertTrue(server.trxIds().contains("BGH3K9LM2P"));
        assertTrue(texts(root()).contains("৳1500.00"));
    }

    /** Service, remote switch as the ping saw it, and the last error cut to 30 chars. */
    @Test
    public void diagnosticsRows() throws Exception {
        serve().setSwitch(false);
        new Prefs(app).setDiag("service_error", "0123456789012345678901234567890123456789");
        start();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return texts((View) find(root(), "Remote switch (GitHub)", false, null)
                        .getParent()).contains("Off");
            }
        });
        assertTrue(texts(root()).contains("Background service\nStopped"));
        assertTrue(texts(root()).contains("Last error\n012345678901234567890123456789…\n"));
        KeepAliveService.running = true;
        tick();
        assertTrue(texts(root()).contains("Background service\nRunning"));
    }

    /** 6 rows, Show all up to 50, Show less; rebuilt only on change; sheet copies TrxID. */
    @Test
    public void recentPaymentsListAndSheet() throws Exception {
        for (int i = 0; i < 52; i++) add("TRX" + i, String.valueOf(100 + i));
        start();
        assertEquals(6, texts(root()).split("\nTRX").length - 1);
        tap("Show all");
        assertEquals(50, texts(root()).split("\nTRX").length - 1);
        tap("Show less");
        assertEquals(6, texts(root()).split("\nTRX").length - 1);
        View row = find(root(), "৳151", true, null);
        tick();
        assertSame(row, find(root(), "৳151", true, null));
        Store st = Store.get(app);
        st.mark(st.recent(1).get(0).id, Store.ERROR, "Wrong API key");
        tick();
        row = find(root(), "৳151", true, null);
        assertTrue(texts(row).contains("Wrong API key\nFailed"));
        row.performClick();
        titled("৳151 · bKash");
        pick(0);
        assertEquals("TRX51", clip());
    }

    /** Footer copies the Phone ID, help sheet, bar tints on scroll, back closes. */
    @Test
    public void footerHelpBarAndBack() throws Exception {
        start();
        String id = new Prefs(app).deviceId();
        tap("Version 2.6  ·  Phone ID " + id);
        assertEquals(id, clip());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ViewGroup frame = (ViewGroup) ((ViewGroup) root()).getChildAt(0);
        ViewGroup bar = (ViewGroup) frame.getChildAt(1);
        bar.getChildAt(2).performClick();
        titled("How SMS Reader works");
        assertEquals(UI.BG, ((ColorDrawable) bar.getBackground()).getColor());
        View sv = frame.getChildAt(0);
        sv.scrollTo(0, 600);
        // the host draws no frames, and a frame's draw is what tells scroll listeners
        Method m = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        m.invoke(sv.getViewTreeObserver());
        assertEquals(UI.SURFACE_HI | 0xFF000000, ((ColorDrawable) bar.getBackground()).getColor());
        bar.getChildAt(0).performClick();
        assertTrue(c.get().isFinishing());
    }
}
