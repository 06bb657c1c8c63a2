/*
 * ThreadActivity started as the app starts it and driven through its own views and dialogs.
 */
package com.jalralix.smsreader;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation screen. */
public class ThreadActivityTest extends Host {

    /** A phone number with no contact. */
    static final String NUM = "01711111111";
    /** The toast for writes that need the default role. */
    static final String REFUSED = "Set Ledgerly as your default SMS app first";
    /** The running screen, its window and its message list. */
    private ActivityController<ThreadActivity> ctl;
    private ThreadActivity act;
    private View top;
    private ListView list;

    /** Starts the screen for the address (and draft body) and waits for the first load. */
    private void open(String address, String body, final int rows) throws Exception {
        Intent i = new Intent(app, ThreadActivity.class).putExtra("address", address);
        if (body != null) i.putExtra("body", body);
        open(i, rows);
    }

    /** Starts the screen with the intent and waits for the first load. */
    private void open(Intent i, final int rows) throws Exception {
        grant();
        SmsRepo.clearNames();
        ctl = Robolectric.buildActivity(ThreadActivity.class, i).setup();
        act = ctl.get();
        top = act.getWindow().getDecorView();
        list = find(top, ListView.class, null);
        waitRows(rows);
    }

    /** Waits until the list holds n rows. */
    private void waitRows(final int n) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == n; }
        });
    }

    /** The drawn row at position i. */
    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** The bubble of the message with this body. */
    private View bubble(String body) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof SmsRepo.Msg && body.equals(((SmsRepo.Msg) o).body)) {
                return ((ViewGroup) row(i)).getChildAt(0);
            }
        }
        return null;
    }

    /** First view of the class under v, and when text is given a TextView showing it. */
    private static <T> T find(View v, Class<T> c, String text) {
        if (c.isInstance(v) && (text == null
                || text.equals(((TextView) v).getText().toString()))) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The top bar's button i from the end: 0 overflow, 1 call. */
    private View bar(int i) {
        ViewGroup b = (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0);
        return b.getChildAt(b.getChildCount() - 1 - i);
    }

    /** Opens the overflow menu and picks entry i. */
    private void overflow(int i) {
        bar(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(i, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Number of SMS rows matching the selection. */
    private int count(String where) {
        Cursor c = app.getContentResolver().query(SmsRepo.SMS, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The clipboard's text. */
    private String clip() {
        return ((ClipboardManager) app.getSystemService("clipboard")).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    /** Makes the app the default SMS app. */
    private void makeDefault() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    /** The class of the screen started next. */
    private String started() {
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }

    /** What SmsManager sent last. */
    private static ShadowSmsManager.TextSmsParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Header, day headers, clock on a group's last bubble, debounced reload, read as default. */
    @Test
    public void conversationListsDaysGroupsAndReloads() throws Exception {
        contacts.add("Rahim", NUM);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        long noon = c.getTimeInMillis(), old = noon - 259200000L;
        put("inbox", NUM, "old", old);
        put("inbox", NUM, "a", noon);
        put("inbox", NUM, "b", noon + 60000);
        open(NUM, null, 5);
        assertTrue(texts(top).contains("Rahim\n" + NUM));
        ListAdapter a = list.getAdapter();
        assertEquals("Today", a.getItem(2));
        assertEquals(UI.dayLabel(old), a.getItem(0));
        assertTrue(texts(row(1)).contains(UI.clock(old)));
        assertFalse(texts(row(3)).contains(UI.clock(noon)));
        assertTrue(texts(row(4)).contains(UI.clock(noon + 60000)));
        assertEquals(3, count("read = 0"));

        makeDefault();
        put("inbox", NUM, "new", noon + 120000);
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(5, a.getCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        waitRows(6);
        until(new Callable<Boolean>() {
            public Boolean call() { return count("read = 0") == 0; }
        });
    }

    /** Gateway mode: another app's SENDTO smsto: intent opens that number's conversation. */
    @Test
    public void sendToIntentOpensNumbersConversation() throws Exception {
        put("inbox", NUM, "hi", 1000);
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + NUM + "?body=x"));
        assertEquals(ThreadActivity.class.getName(),
                app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        open(i.setClass(app, ThreadActivity.class), 2);
        assertTrue(texts(top).contains(NUM));
    }

    /** A payment sender: can't-reply notice, chip following Store, its sheet, menu's SMS Reader. */
    @Test
    public void paymentChipShowsStoreStatusAndDetails() throws Exception {
        put("inbox", "bKash", BKASH, 1000);
        open("bKash", null, 2);
        assertTrue(texts(top).matches("(?s).*Payment sender.*You can't reply to this sender.*"));
        assertTrue(texts(row(1)).contains("Not captured by Reader"));

        Store s = Store.get(app);
        s.add(SmsParser.parse("bKash", BKASH));
        s.mark(s.recent(1).get(0).id, Store.SENT, "ok");
        ctl.pause().resume();
        until(new Callable<Boolean>() {
            public Boolean call() { return texts(row(1)).contains("Sent to server"); }
        });
        View chip = ((ViewGroup) row(1)).getChildAt(1);
        chip.performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Server: Sent to server"));
        pick(0);
        assertEquals("BGH3K9LM2P", clip());
        chip.performClick();
        pick(1);
        assertEquals(ReaderActivity.class.getName(), started());
        overflow(1);
        assertEquals(ReaderActivity.class.getName(), started());
    }

    /** "Set default" opens onboarding; as default the draft, part counter and send work. */
    @Test
    public void composerCountsPartsAndSends() throws Exception {
        telephony();
        open(NUM, "Draft", 0);
        find(top, TextView.class, "Set default").performClick();
        assertEquals(OnboardingActivity.class.getName(), started());

        makeDefault();
        ctl.pause().resume();
        EditText in = find(top, EditText.class, null);
        assertEquals("Draft", in.getText().toString());
        String a = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        in.setText(a + a + a + a);
        TextView counter = find(top, TextView.class, "106 / 2");
        in.setText(a + a + a);
        assertEquals("10 / 1", counter.getText().toString());
        in.setText(a + a + a.substring(31) + "é");
        assertEquals("14 / 2", counter.getText().toString());
        in.setText(a + a);
        assertEquals(View.GONE, counter.getVisibility());

        in.setText("hello");
        ((ViewGroup) in.getParent().getParent()).getChildAt(1).performClick();
        assertEquals(NUM, sent().getDestinationAddress());
        assertEquals("hello", sent().getText());
        assertEquals(1, count("type = 4 AND body = 'hello'"));
        assertEquals(0, in.length());
        waitRows(2);
    }

    /** Copy text; Delete refused unless default; Resend replaces the failed copy. */
    @Test
    public void bubbleActionsCopyDeleteAndResend() throws Exception {
        telephony();
        put("inbox", NUM, "hi", 1000);
        put("failed", NUM, "oops", 2000);
        open(NUM, null, 3);
        bubble("hi").performLongClick();
        pick(0);
        assertEquals("hi", clip());
        bubble("hi").performLongClick();
        pick(1);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(null));

        makeDefault();
        bubble("hi").performLongClick();
        pick(1);
        waitRows(2);
        assertEquals(0, count("body = 'hi'"));

        bubble("oops").performLongClick();
        pick(0);
        assertEquals("oops", sent().getText());
        assertEquals(0, count("type = 5"));
        assertEquals(1, count("type = 4 AND body = 'oops'"));
    }

    /** Copy number, Add contact, Delete conversation (default, confirmed), Call. */
    @Test
    public void overflowAndCallActOnTheNumber() throws Exception {
        put("inbox", NUM, "hi", 1000);
        open(NUM, null, 2);
        overflow(0);
        assertEquals(NUM, clip());
        overflow(1);
        Intent add = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(NUM, add.getStringExtra("phone"));
        overflow(2);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(null));

        bar(1).performClick();
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + NUM), dial.getData());

        makeDefault();
        overflow(2);
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(null));
        assertTrue(act.isFinishing());
    }
}
