/*
 * The reader's settings and small diagnostics, kept in one SharedPreferences file. Settings are the
 * server URL, API key, sender list, the two switches and the phone name; the phone ID is made once
 * and kept. Diagnostics are short texts stored with the time they were recorded (last scan, last
 * SMS signal, last upload, last service error, the remote switch's last answer), which the main
 * screen reads back as rows. Every read has a default, so a fresh install needs no setup step.
 */
package com.jalralix.smsreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/** Typed access to the reader's settings and diagnostics. */
public final class Prefs {

    /** Sender list used until the user saves another, in the "SENDER=Method" form. */
    public static final String DEFAULT_SENDERS = "bKash=bKash,NAGAD=Nagad,16216=Rocket,upay=Upay";

    private final SharedPreferences sp;

    /** Opens the shared settings file through the application context. */
    public Prefs(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    /** Server URL, ending in /api/reader; "" until set. */
    public String url() { return sp.getString("url", ""); }

    /** Device API key from the server's panel; "" until set. */
    public String apiKey() { return sp.getString("key", ""); }

    /** Configured senders as "SENDER=Method" entries separated by commas or newlines. */
    public String senders() { return sp.getString("senders", DEFAULT_SENDERS); }

    /** Whether payment SMS are forwarded to the server; on by default. */
    public boolean enabled() { return sp.getBoolean("enabled", true); }

    /** Whether the always-on foreground service should run; off by default. */
    public boolean alwaysOn() { return sp.getBoolean("always_on", false); }

    /** True once both the server URL and the API key are set. */
    public boolean configured() { return !url().isEmpty() && !apiKey().isEmpty(); }

    /** Name shown in the server's panel; the phone model until the user sets one. */
    public String deviceName() {
        String name = sp.getString("device_name", "");
        return name.isEmpty() ? Build.MODEL : name;
    }

    /** Stores the phone name, trimmed. */
    public void setDeviceName(String name) { sp.edit().putString("device_name", name.trim()).apply(); }

    /** A random ID made on first use and kept, so the server can tell phones apart. */
    public synchronized String deviceId() {
        String id = sp.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().substring(0, 8);
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Time of the last ping the server accepted, 0 for never. */
    public long lastPingOk() { return sp.getLong("last_ping_ok", 0); }

    /** Records the time of a ping the server accepted. */
    public void setLastPingOk(long time) { sp.edit().putLong("last_ping_ok", time).apply(); }

    /** When the diagnostic key was last recorded, 0 for never. */
    public long diagTime(String key) { return sp.getLong("diag_t_" + key, 0); }

    /** The text last recorded for the diagnostic key, "" when unset. */
    public String diag(String key) { return sp.getString("diag_" + key, ""); }

    /** Records a diagnostic text with the current time. */
    public void setDiag(String key, String value) {
        sp.edit().putString("diag_" + key, value)
                .putLong("diag_t_" + key, System.currentTimeMillis()).apply();
    }

    /** Address of the remote switch file; Kill.URL unless a run points it elsewhere. */
    public String killUrl() { return sp.getString("kill_url", Kill.URL); }

    /** Saves every setting at once, as the main screen's editors and switches do. */
    public void save(String url, String key, String senders, boolean alwaysOn, boolean enabled) {
        sp.edit().putString("url", url).putString("key", key).putString("senders", senders)
                .putBoolean("always_on", alwaysOn).putBoolean("enabled", enabled).apply();
    }
}
