/*
 * Stand-in for the two servers the reader talks to and that can't be had here: the Ledgerly
 * server behind the "Server URL" (.../api/reader) and the remote switch file on GitHub
 * (Kill.URL). A small com.sun.net.httpserver server on 127.0.0.1 that speaks the Uploader's
 * wire format:
 *   POST /api/reader/ping      JSON {"device_id", "device_name"}  -> 200 {"status":"ok", ...}
 *   POST /api/reader/payments  JSON {"trx_id", "amount", ...}     -> 200 {"status":"sent"},
 *                              or {"status":"exists"} for a TrxID it has already taken
 *   GET  /switch.txt           -> "on" or "off"
 * The API calls check the X-Api-Key header (401 for any other key) and answer 500 while set to
 * fail. It keeps the TrxIDs it has taken and the phone names pings carry. Runs standalone with
 * "java ... LedgerlyServer port key [on|off]" (port 0 picks a free port; prints the URL and runs
 * until killed), or in-process for tests through start() and stop().
 */
package com.jalralix.smsreader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A local Ledgerly server and switch file for runs and tests. */
public final class LedgerlyServer {

    /** Port asked for at construction; 0 means any free port. */
    private final int wantedPort;
    /** The only API key the server accepts. */
    private final String key;
    /** Whether the switch file says "on". */
    private volatile boolean switchOn;
    /** While true, every API call is answered with 500. */
    private volatile boolean failing;
    /** TrxIDs taken, in arrival order, with the amount each carried. */
    private final Map<String, String> taken = new LinkedHashMap<>();
    /** Phone names carried by accepted pings, in arrival order. */
    private final List<String> pingNames = new ArrayList<>();
    /** The running server; null before start() and after stop(). */
    private HttpServer server;

    /** A server for port (0 = any free port) that accepts key, its switch on or off. */
    public LedgerlyServer(int port, String key, boolean switchOn) {
        this.wantedPort = port;
        this.key = key;
        this.switchOn = switchOn;
    }

    /** Binds to 127.0.0.1 and starts answering; returns this server. */
    public synchronized LedgerlyServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
        server.createContext("/api/reader/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                api(ex);
            }
        });
        server.createContext("/switch.txt", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 200, "text/plain", switchOn ? "on" : "off");
            }
        });
        server.start();
        return this;
    }

    /** Stops answering and frees the port. */
    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The bound port. */
    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** The Server URL to give the reader: "http://127.0.0.1:<port>/api/reader". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/api/reader";
    }

    /** The switch file's address, for the reader's "kill_url" setting. */
    public String switchUrl() {
        return "http://127.0.0.1:" + port() + "/switch.txt";
    }

    /** Sets what the switch file says: "on" when true, "off" when false. */
    public void setSwitch(boolean on) {
        switchOn = on;
    }

    /** While true, every API call (ping and payments) is answered with a server error, 500. */
    public void setFailing(boolean fail) {
        failing = fail;
    }

    /** The TrxIDs taken so far, in arrival order. */
    public synchronized List<String> trxIds() {
        return new ArrayList<>(taken.keySet());
    }

    /** The amount the payment with this TrxID carried, or null if it was not taken. */
    public synchronized String amountOf(String trxId) {
        return taken.get(trxId);
    }

    /** The phone names carried by accepted pings, in arrival order. */
    public synchronized List<String> pingNames() {
        return new ArrayList<>(pingNames);
    }

    /** Answers POST /api/reader/ping and /api/reader/payments. */
    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "application/json", "{\"status\":\"error\",\"error\":\"POST only\"}");
        } else if (failing) {
            reply(ex, 500, "application/json", "{\"status\":\"error\",\"error\":\"failing\"}");
        } else if (!key.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            reply(ex, 401, "application/json", "{\"status\":\"error\",\"error\":\"wrong key\"}");
        } else if (path.equals("/api/reader/ping")) {
            String name = field(body, "device_name");
            synchronized (this) {
                if (name != null && !name.isEmpty()) pingNames.add(name);
            }
            reply(ex, 200, "application/json",
                    "{\"status\":\"ok\",\"server\":\"Ledgerly stand-in\"}");
        } else if (path.equals("/api/reader/payments")) {
            String trx = field(body, "trx_id");
            String amount = field(body, "amount");
            if (trx == null || trx.isEmpty() || amount == null || amount.isEmpty()) {
                reply(ex, 400, "application/json",
                        "{\"status\":\"error\",\"error\":\"trx_id and amount needed\"}");
                return;
            }
            boolean repeat;
            synchronized (this) {
                repeat = taken.containsKey(trx);
                if (!repeat) taken.put(trx, amount);
            }
            reply(ex, 200, "application/json",
                    repeat ? "{\"status\":\"exists\"}" : "{\"status\":\"sent\"}");
        } else {
            reply(ex, 404, "application/json", "{\"status\":\"error\",\"error\":\"not found\"}");
        }
    }

    /** Matches one "name": "text" member of a flat JSON object. */
    private static final Pattern FIELD =
            Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** The text of the named string member of a flat JSON object, unescaped; null if absent. */
    private static String field(String json, String name) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (!m.group(1).equals(name)) continue;
            String s = m.group(2);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch != '\\' || i + 1 >= s.length()) {
                    out.append(ch);
                    continue;
                }
                char e = s.charAt(++i);
                if (e == 'u' && i + 4 < s.length()) {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                }
            }
            return out.toString();
        }
        return null;
    }

    /** Sends a complete answer and closes the exchange. */
    private static void reply(HttpExchange ex, int code, String type, String text)
            throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        try {
            os.write(b);
        } finally {
            os.close();
        }
    }

    /** Reads a request body to its end as UTF-8 text. */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs standalone: args are port, key and optionally "on" or "off"; prints the URLs. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: LedgerlyServer port key [on|off]");
            System.exit(2);
        }
        boolean on = args.length < 3 || !args[2].equalsIgnoreCase("off");
        LedgerlyServer s = new LedgerlyServer(Integer.parseInt(args[0]), args[1], on).start();
        System.out.println("Server URL: " + s.url());
        System.out.println("Switch file: " + s.switchUrl() + " (" + (on ? "on" : "off") + ")");
    }
}
