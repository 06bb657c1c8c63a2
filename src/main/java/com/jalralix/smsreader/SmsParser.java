/*
 * Reads payment SMS from mobile-money services. methodFor() looks a sender address up in the
 * user's "SENDER=Method" list, and parse() pulls the transaction id, the received amount and the
 * payer's number out of a money-received SMS from bKash, Nagad, Rocket or Upay. Only SMS that
 * say money was received and carry both an amount and a transaction id give a result; Send
 * Money, Cash Out, OTP and promotional SMS give null, so they are never queued or uploaded. The
 * amount is always the received amount, never the fee or the balance.
 */
package com.jalralix.smsreader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns a payment service's SMS into a transaction record. */
public final class SmsParser {

    /** Static helpers only; the class is never instantiated. */
    private SmsParser() {}

    /** One money-received SMS as read by parse(). */
    public static final class Result {
        /**
         * trxId is the service's transaction id, amount the received amount without thousands
         * separators ("1500.00"), method the method passed to parse(), and senderNumber the
         * payer's number, "" when the SMS names none.
         */
        public String trxId, amount, method, senderNumber;
    }

    /** A number such as "1,500.00", "500" or "500.00"; a trailing full stop is left out. */
    private static final String NUM = "([0-9][0-9,]*(?:\\.[0-9]+)?)";

    /**
     * Where the received amount is written, tried in order: "Amount: Tk 500.00" (Nagad),
     * "received Tk 1,500.00" or "received payment Tk 1,250.00" (bKash, Upay) and "Tk500.00
     * received" (Rocket). Each is tied to the word Amount or received, so a Fee or Balance
     * figure is never taken.
     */
    private static final Pattern[] AMOUNT = {
            Pattern.compile("\\bAmount\\s*:?\\s*(?:Tk|BDT)\\.?\\s*" + NUM,
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\breceived\\s+(?:payment\\s+(?:of\\s+)?)?(?:Tk|BDT)\\.?\\s*" + NUM,
                    Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?:Tk|BDT)\\.?\\s*" + NUM + "\\s+(?:has been\\s+)?received\\b",
                    Pattern.CASE_INSENSITIVE),
    };

    /** The transaction id after "TrxID", "TxnID" or "TxnId", with or without a colon. */
    private static final Pattern TRX = Pattern.compile(
            "\\b(?:Trx|Txn)\\s*ID\\s*[:#.]?\\s*([A-Z0-9]{4,})", Pattern.CASE_INSENSITIVE);

    /** The payer's number after "from", "from A/C:" or "Sender:". */
    private static final Pattern FROM = Pattern.compile(
            "(?:\\bfrom|\\bSender\\s*:)\\s*(?:A/C\\s*:?\\s*)?(\\+?[0-9]{6,15})",
            Pattern.CASE_INSENSITIVE);

    /** A money-received SMS says so in so many words. */
    private static final Pattern RECEIVED = Pattern.compile("\\breceived\\b",
            Pattern.CASE_INSENSITIVE);

    /** Wording of SMS that must never be uploaded, even if they mention a received amount. */
    private static final Pattern REFUSED = Pattern.compile(
            "\\b(?:send\\s+money|cash\\s*out|OTP|verification\\s+code)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * The method named for the sender in a list of "SENDER=Method" entries separated by commas or
     * newlines; an entry without "=" is a sender whose method is its own name. Senders are
     * compared trimmed and ignoring case. Null when the sender is null or empty or not in the
     * list.
     */
    public static String methodFor(String sender, String senders) {
        if (sender == null || sender.trim().isEmpty() || senders == null) return null;
        String s = sender.trim();
        for (String entry : senders.split("[,\\n]")) {
            int eq = entry.indexOf('=');
            String method = entry.substring(eq + 1).trim();
            String name = eq < 0 ? entry : entry.substring(0, eq);
            if (name.trim().equalsIgnoreCase(s) && !method.isEmpty()) {
                return method;
            }
        }
        return null;
    }

    /**
     * The transaction in a money-received SMS, or null for anything else: Send Money, Cash Out,
     * OTP and promotional SMS, and any SMS without a received amount and a transaction id.
     */
    public static Result parse(String method, String body) {
        if (body == null || !RECEIVED.matcher(body).find() || REFUSED.matcher(body).find()) {
            return null;
        }
        String amount = null;
        for (Pattern p : AMOUNT) {
            Matcher m = p.matcher(body);
            if (m.find()) {
                amount = m.group(1).replace(",", "");
                break;
            }
        }
        Matcher trx = TRX.matcher(body);
        if (amount == null || !trx.find()) return null;
        Result r = new Result();
        r.trxId = trx.group(1);
        r.amount = amount;
        r.method = method;
        Matcher from = FROM.matcher(body);
        r.senderNumber = from.find() ? from.group(1) : "";
        return r;
    }
}
