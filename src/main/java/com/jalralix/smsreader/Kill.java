/*
 * The remote switch: a plain text file on GitHub that says whether uploading may go on. check()
 * fetches it (a blocking call, made from Uploader.ping and Uploader.flush on a worker thread,
 * never on the UI thread) and records its answer in Prefs as the "kill" diagnostic, "on" or
 * "off". A file that says "off" (any case, spaces trimmed) switches uploading off; anything else
 * switches it on. A failed fetch keeps the previous answer. allowed() and status() only read what
 * the last check saw, so they are cheap enough for the main screen. Prefs.killUrl() can point the
 * check at another address, as runs against the stand-in server do.
 */
package com.jalralix.smsreader;

import android.content.Context;

import java.net.HttpURLConnection;

/** The remote on/off switch for uploading. */
public final class Kill {

    /** Static helpers only; the class is never instantiated. */
    private Kill() {}

    /** The switch file on GitHub, used unless Prefs.killUrl() is set to another address. */
    public static final String URL =
            "https://raw.githubusercontent.com/jalralix/smsreader/main/switch.txt";

    /** True until a fetched switch file has said "off". */
    public static boolean allowed(Context c) {
        return !"off".equals(new Prefs(c).diag("kill"));
    }

    /** "On", "Off" or "Not checked yet", as the last check saw the switch. */
    public static String status(Context c) {
        String s = new Prefs(c).diag("kill");
        if (s.isEmpty()) return "Not checked yet";
        return "off".equals(s) ? "Off" : "On";
    }

    /**
     * Fetches the switch file and records its answer; blocks for up to the network timeouts, so
     * it must run on a worker thread. Any failure, including an answer other than 200, leaves the
     * previous answer in place.
     */
    public static void check(Context c) {
        Prefs p = new Prefs(c);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new java.net.URL(p.killUrl()).openConnection();
            con.setConnectTimeout(Uploader.TIMEOUT_MS);
            con.setReadTimeout(Uploader.TIMEOUT_MS);
            con.setUseCaches(false);
            if (con.getResponseCode() != 200) return;
            String text = Uploader.read(con.getInputStream()).trim();
            p.setDiag("kill", text.equalsIgnoreCase("off") ? "off" : "on");
        } catch (Exception ignored) {
            // unreachable or bad address: the last answer stands
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
