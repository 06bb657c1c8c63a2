/*
 * Talks to the Ledgerly server at the saved Server URL (ending in /api/reader). Every call is a
 * JSON POST carrying the API key in the X-Api-Key header, answered with JSON:
 *   POST {url}/ping      {"device_id", "device_name"}  ->  200 {"status":"ok", "server":name}
 *   POST {url}/payments  {"trx_id", "amount", "method", "sender", "device_id"}
 *                        ->  200 {"status":"sent"}, or {"status":"exists"} for a known trx_id
 * A wrong key is answered with 401 and a server fault with 5xx. test() checks a URL and key
 * before they are saved, ping() tells the server this phone is alive and then checks the remote
 * switch, and flush() checks the switch too, then uploads the Store queue and marks every row
 * with the outcome. All calls block on the network with ten-second timeouts, so they run on
 * worker threads.
 */
package com.jalralix.smsreader;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Uploads queued payments and checks the server connection. */
public final class Uploader {

    /** Static helpers only; the class is never instantiated. */
    private Uploader() {}

    /** Connect and read timeout for every request, also used by Kill. */
    static final int TIMEOUT_MS = 10_000;

    /** One answer from the server: the HTTP status and, for 200, the JSON body. */
    private static final class Reply {
        /** HTTP status code. */
        int code;
        /** The parsed body of a 200 answer; empty otherwise or when it is not JSON. */
        JSONObject json = new JSONObject();
    }

    /**
     * Checks that the server at url accepts key. Returns "Connected to " and the server's name
     * when it does, otherwise the reason: "Bad URL", "Wrong API key", "Server error 500",
     * "Can't reach the server: ..." and the like.
     */
    public static String test(String url, String key) {
        try {
            Reply r = post(url, "/ping", key, new JSONObject());
            if (r.code != 200) return reason(r.code);
            if (!"ok".equals(r.json.optString("status"))) return "Not a Ledgerly server";
            String server = r.json.optString("server");
            return server.isEmpty() ? "Connected" : "Connected to " + server;
        } catch (MalformedURLException | IllegalArgumentException e) {
            return "Bad URL";
        } catch (IOException e) {
            return "Can't reach the server: " + e.getMessage();
        }
    }

    /**
     * Tells the server this phone is alive, with its ID and name, and records the time when the
     * server accepts; then checks the remote switch. Does nothing until the URL and key are set.
     */
    public static void ping(Context c) {
        Prefs p = new Prefs(c);
        if (!p.configured()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", p.deviceId());
            body.put("device_name", p.deviceName());
            Reply r = post(p.url(), "/ping", p.apiKey(), body);
            if (r.code == 200 && "ok".equals(r.json.optString("status"))) {
                p.setLastPingOk(System.currentTimeMillis());
            }
        } catch (IOException | JSONException | IllegalArgumentException ignored) {
            // the server check stays red until a ping gets through
        }
        Kill.check(c);
    }

    /**
     * Uploads the pending and error rows of the Store queue and marks each one sent, exists or
     * error with the reason. Nothing is sent while setup is incomplete, forwarding is paused or
     * the remote switch, checked afresh first, is off. Synchronized so that two flushes never
     * upload the same rows.
     */
    public static synchronized void flush(Context c) {
        Prefs p = new Prefs(c);
        if (!p.configured() || !p.enabled()) return;
        Kill.check(c);
        if (!Kill.allowed(c)) return;
        Store st = Store.get(c);
        List<Store.Msg> rows = st.pending();
        int ok = 0;
        for (Store.Msg m : rows) {
            String status = Store.ERROR;
            String info;
            try {
                JSONObject body = new JSONObject();
                body.put("trx_id", m.trx);
                body.put("amount", m.amount);
                body.put("method", m.method == null ? "" : m.method);
                body.put("sender", m.sender == null ? "" : m.sender);
                body.put("device_id", p.deviceId());
                Reply r = post(p.url(), "/payments", p.apiKey(), body);
                String answer = r.json.optString("status");
                if (r.code != 200) {
                    info = reason(r.code);
                } else if ("sent".equals(answer) || "exists".equals(answer)) {
                    status = "sent".equals(answer) ? Store.SENT : Store.EXISTS;
                    info = "OK";
                    ok++;
                } else {
                    info = "Unexpected answer: " + answer;
                }
            } catch (MalformedURLException | IllegalArgumentException e) {
                info = "Bad URL";
            } catch (IOException e) {
                info = "Can't reach the server: " + e.getMessage();
            } catch (JSONException e) {
                info = e.getMessage();
            }
            st.mark(m.id, status, info);
        }
        if (ok > 0) p.setDiag("last_upload", ok + " uploaded");
    }

    /** The text shown for an HTTP status other than 200. */
    private static String reason(int code) {
        if (code == 401) return "Wrong API key";
        if (code == 404) return "Not found: the URL should end in /api/reader";
        return "Server error " + code;
    }

    /**
     * POSTs body as JSON to url + path with the API key and returns the answer. Throws
     * MalformedURLException for a URL that is not http or https.
     */
    private static Reply post(String url, String path, String key, JSONObject body)
            throws IOException {
        String base = url == null ? "" : url.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        URL u = new URL(base + path);
        if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
            throw new MalformedURLException(u.getProtocol());
        }
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("X-Api-Key", key == null ? "" : key);
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(out.length);
            OutputStream os = con.getOutputStream();
            try {
                os.write(out);
            } finally {
                os.close();
            }
            Reply r = new Reply();
            r.code = con.getResponseCode();
            if (r.code == 200) {
                try {
                    r.json = new JSONObject(read(con.getInputStream()));
                } catch (JSONException notJson) {
                    // left empty, so the status reads as ""
                }
            }
            return r;
        } finally {
            con.disconnect();
        }
    }

    /** Reads a stream to its end as UTF-8 text and closes it; also used by Kill. */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) buf.write(b, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
