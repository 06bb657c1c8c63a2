/*
 * The payment pipeline without a screen: SmsParser's rules, Uploader's answers against the server
 * stand-in, incoming SMS parsed, queued and uploaded, the remote switch, inbox scans and pings.
 */
package com.jalralix.smsreader;

import android.os.Build;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SmsParser, Uploader, Engine and Kill as the receiver, service and screen join them. */
public class PipelineTest extends Host {

    /** Each brand's money-received SMS gives its TrxID, plain amount and payer's number. */
    @Test
    public void parsesEachBrandsMoneyReceived() {
        String[][] cases = {
            {"bKash", BKASH, "BGH3K9LM2P", "1500.00", "01712345678"},
            {"bKash", "You have received payment Tk 1,250.00 from 01712345678. Fee Tk 0.00. "
                + "Balance Tk 3,100.00. TrxID CFB8H2K4LQ at 16/12/2026 10:12",
                "CFB8H2K4LQ", "1250.00", "01712345678"},
            {"Nagad", "Money Received.\nAmount: Tk 500.00\nSender: 01812345678\nRef: N/A\n"
                + "TxnID: 74ABCD12\nBalance: Tk 1,200.00\n15/12/2026 14:05",
                "74ABCD12", "500.00", "01812345678"},
            {"Rocket", "Tk500.00 received from A/C:01912345678 Fee:Tk0, Your A/C Balance: "
                + "Tk1,200.00 TxnId:3456789012 Date:15-DEC-26 02:05:11 pm.",
                "3456789012", "500.00", "01912345678"},
            {"Upay", "You have received Tk 750.00 from 01612345678. Balance Tk 1,950.00. "
                + "TrxID 01HXYZ1234 at 15/12/2026 14:05.", "01HXYZ1234", "750.00", "01612345678"},
        };
        for (String[] c : cases) {
            SmsParser.Result r = SmsParser.parse(c[0], c[1]);
            assertEquals(c[0], Arrays.asList(c[2], c[3], c[4], c[0]),
                    Arrays.asList(r.trxId, r.amount, r.senderNumber, r.method));
        }
    }

    /** Send Money, Cash Out, OTP and a promotion without amount and TrxID are refused. */
    @Test
    public void refusesOtherKinds() {
        String[] refused = {
            "Send Money Tk 500.00 to 01712345678 done. You received Tk 5.00 bonus. TrxID BGH3K9LM2Q",
            "Cash Out Tk 1,000.00 successful. You have received Tk 10.00 back. TrxID BGH3K9LM2R",
            "Your OTP is 123456. You have received Tk 1.00 test credit. TrxID BGH3K9LM2S",
            "Congratulations! You have received a cashback offer. Dial *247# now!",
        };
        for (String b : refused) assertNull(b, SmsParser.parse("bKash", b));
    }

    /**
     * Senders match ignoring case and spaces, in comma or newline lists, an entry without "="
     * naming its own method; unknown gives null.
     */
    @Test
    public void methodForMatchesSenderList() {
        assertEquals("Nagad", SmsParser.methodFor("nagad", Prefs.DEFAULT_SENDERS));
        assertEquals("Rocket", SmsParser.methodFor(" 16216 ", "bKash=bKash\n16216 = Rocket"));
        assertEquals("NAGAD", SmsParser.methodFor("Nagad", "bKash, NAGAD"));
        assertNull(SmsParser.methodFor("01712345678", Prefs.DEFAULT_SENDERS));
    }

    /** Uploader.test: connected, wrong key, server error, unreachable, bad URL. */
    @Test
    public void testReportsServerAnswer() throws Exception {
        String url = serve().url();
        assertTrue(Uploader.test(url, KEY).startsWith("Connected"));
        assertEquals("Wrong API key", Uploader.test(url, "nope"));
        server.setFailing(true);
        assertEquals("Server error 500", Uploader.test(url, KEY));
        ServerSocket s = new ServerSocket(0);
        s.close();
        assertTrue(Uploader.test("http://127.0.0.1:" + s.getLocalPort() + "/api/reader", KEY)
                .startsWith("Can't reach the server"));
        assertEquals("Bad URL", Uploader.test("server.example/api/reader", KEY));
    }

    /** An incoming payment SMS is queued, uploaded and marked sent; the signal recorded. */
    @Test
    public void incomingSmsQueuedAndUploaded() throws Exception {
        serve();
        Engine.onSms(app, "bKash", BKASH);
        waitStatus("BGH3K9LM2P", Store.SENT);
        assertEquals(Arrays.asList("BGH3K9LM2P"), server.trxIds());
        assertEquals("bKash", new Prefs(app).diag("last_broadcast"));
    }

    /** A TrxID the server already has is marked exists; a server error is kept and retried. */
    @Test
    public void uploadOutcomesMarkedAndErrorsRetried() throws Exception {
        serve().setFailing(true);
        Engine.onSms(app, "bKash", BKASH);
        waitStatus("BGH3K9LM2P", Store.ERROR);
        assertEquals("Server error 500", Store.get(app).recent(1).get(0).info);
        server.setFailing(false);
        Uploader.flush(app);
        assertEquals(Store.SENT, Store.get(app).statusOf("BGH3K9LM2P"));
        Store.get(app).mark(Store.get(app).recent(1).get(0).id, Store.PENDING, null);
        Uploader.flush(app);
        assertEquals(Store.EXISTS, Store.get(app).statusOf("BGH3K9LM2P"));
    }

    /**
     * Nothing is uploaded while forwarding is paused or the remote switch, which flush
     * checks itself, is off.
     */
    @Test
    public void flushHeldWhilePausedOrSwitchedOff() throws Exception {
        serve();
        Prefs p = new Prefs(app);
        p.save(server.url(), KEY, p.senders(), false, false);
        Store.get(app).add(SmsParser.parse("bKash", BKASH));
        Uploader.flush(app);
        p.save(server.url(), KEY, p.senders(), false, true);
        server.setSwitch(false);
        Uploader.flush(app);
        assertFalse(Kill.allowed(app));
        assertEquals("Off", Kill.status(app));
        assertTrue(server.trxIds().isEmpty());
        assertEquals(Store.PENDING, Store.get(app).statusOf("BGH3K9LM2P"));
        server.setSwitch(true);
        Uploader.flush(app);
        assertEquals(Store.SENT, Store.get(app).statusOf("BGH3K9LM2P"));
    }

    /** Only recent inbox payments from configured senders are queued, once; READ_SMS needed. */
    @Test
    public void scanInboxQueuesRecentFromSenders() {
        long now = System.currentTimeMillis();
        put("inbox", "bKash", BKASH, now - 3_600_000L);
        put("inbox", "upay", BKASH.replace("BGH3K9LM2P", "OLD1234567"), now - 30 * 3_600_000L);
        put("inbox", "01799999999", BKASH.replace("BGH3K9LM2P", "NOTSENDER1"), now);
        assertEquals(0, Engine.scanInbox(app, 24));
        grant();
        assertEquals(1, Engine.scanInbox(app, 24));
        assertEquals("1 new", new Prefs(app).diag("last_scan"));
        assertEquals(0, Engine.scanInbox(app, 24));
        assertNull(Store.get(app).statusOf("OLD1234567"));
        assertNull(Store.get(app).statusOf("NOTSENDER1"));
    }

    /**
     * A ping waits for setup, then is recorded and carries the phone's name, or its model while
     * the name is blank, to the server.
     */
    @Test
    public void pingCarriesNameOnceConfigured() throws Exception {
        serve();
        Prefs p = new Prefs(app);
        p.setDeviceName("Shop till ");
        p.save(server.url(), "", p.senders(), false, true);
        Uploader.ping(app);
        assertEquals(0, p.lastPingOk());
        assertEquals("Not checked yet", Kill.status(app));
        p.save(server.url(), KEY, p.senders(), false, true);
        Uploader.ping(app);
        assertTrue(p.lastPingOk() > 0);
        p.setDeviceName(" ");
        Uploader.ping(app);
        assertEquals(Arrays.asList("Shop till", Build.MODEL), server.pingNames());
    }

    /** Waits until the worker thread has given the TrxID's row this status. */
    private void waitStatus(final String trx, final String status) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return status.equals(Store.get(app).statusOf(trx));
            }
        });
    }
}
