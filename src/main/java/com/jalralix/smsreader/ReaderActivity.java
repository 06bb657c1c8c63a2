/*
 * Builds the reader's main screen in code and keeps it in step with the saved settings, the local
 * message store and the system state. onCreate lays out a status hero, three setting groups, a
 * diagnostics box and a recent-payments list, and keeps references to every view that refresh()
 * later rewrites. refresh() is the one place that reads Prefs, Store, permissions, battery and
 * default-SMS status and pushes them into those views. It runs on resume, every five seconds
 * through a main-thread Handler while the screen is resumed, and after each edit, test, scan or
 * permission result. Network and inbox work runs on plain threads, which hand back to the UI
 * thread through runOnUiThread before touching any view.
 */
package com.jalralix.smsreader;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The main screen: a status overview at the top, then the settings,
 * diagnostics and the list of recent payments.
 */
public class ReaderActivity extends Base {

    /**
     * Request code passed to requestPermissions. The result handler never compares against it and
     * reads the live permission state instead.
     */
    private static final int REQ_PERMS = 10;

    /**
     * Created first in onCreate. Values are read from it on every refresh rather than cached, so a
     * save is visible on the next refresh.
     */
    private Prefs prefs;

    // views updated by refresh()
    private TextView statSent, statWait, statErr;
    /**
     * On every save, the checked state of these switches is what goes to Prefs.save, including
     * saves made from the text editors, so the on-screen toggles always win over the stored flags.
     */
    private Switch enabled, alwaysOn;
    /**
     * These containers are cleared and refilled by refresh, refreshDiag and refreshLog. Only hero
     * and bar keep their children for the life of the screen.
     */
    private LinearLayout diagBox, logBox, hero, heroChecks, bar;
    private TextView moreBtn, heroTitle, heroSub, barTitle;
    private FrameLayout heroIcon;
    private ImageView heroIconV;
    /**
     * Rows whose subtitle is filled in later. refresh passes a state of -1, 0 or 1 and uses -1
     * where setup is missing or a check fails.
     */
    private Base.Item iUrl, iKey, iName, iSenders, iTest, iGateway, iPerm, iBattery, iBg, iScan;
    /**
     * Switches the recent list between 6 and 50 entries and is flipped by the Show all / Show less
     * button.
     */
    private boolean showAll;

    /**
     * Signature of the list that refreshLog last drew. Setting it to empty forces the next refresh
     * to rebuild the rows.
     */
    private String lastLogSig = "";
    /**
     * False until the first refresh has set the three counters, so only that first pass animates
     * them.
     */
    private boolean counted;

    /**
     * Bound to the main looper, so tick and its refresh always run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, which makes a five-second loop. onResume starts the loop and
     * onPause breaks it by removing the pending post.
     */
    private final Runnable tick = new Runnable() {
        public void run() { refresh(); handler.postDelayed(this, 5000); }
    };

    @Override
    protected void onCreate(Bundle state) {
        // prefs must exist before the switch rows below read their initial values from it.
        super.onCreate(state);
        prefs = new Prefs(this);

        FrameLayout root = new FrameLayout(this);

        final ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = UI.col(this);
        // The 72dp top padding keeps the first card clear of the 64dp bar that is laid over the
        // scroll view later.
        body.setPadding(dp(16), dp(72), dp(16), dp(32));
        sv.addView(body);
        root.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // the status hero at the top
        body.addView(buildHero(), UI.lp(MATCH_PARENT, WRAP_CONTENT));

        // connection
        LinearLayout connection = group(body, "Connection");
        // Subtitles start empty and are filled in by the first refresh. Each Runnable runs when
        // its row is tapped.
        iUrl = item(connection, R.drawable.ic_link, "Server URL", "", new Runnable() {
            public void run() { editUrl(); }
        });
        iKey = item(connection, R.drawable.ic_key, "API key", "", new Runnable() {
            public void run() { editKey(); }
        });
        iName = item(connection, R.drawable.ic_phone, "Phone name", "", new Runnable() {
            public void run() { editName(); }
        });
        iSenders = item(connection, R.drawable.ic_list, "Sender list", "", new Runnable() {
            public void run() { editSenders(); }
        });
        // test() temporarily replaces this subtitle with a progress text, and the next refresh
        // puts back the ping status.
        iTest = item(connection, R.drawable.ic_wifi, "Test connection",
                "Check that the server accepts this key",
                new Runnable() { public void run() { test(); } });
        shape(connection);

        // forwarding
        LinearLayout forwarding = group(body, "Forwarding");
        // The initial checked state comes from prefs before the listener is attached, so setting
        // it here does not trigger a save.
        enabled = switchItem(forwarding, R.drawable.ic_upload, "Forward payment SMS",
                "Upload new bKash, Nagad, Rocket and Upay payments", prefs.enabled());
        alwaysOn = switchItem(forwarding, R.drawable.ic_bolt, "Always-on service",
                "Keeps the reader running in the background", prefs.alwaysOn());
        shape(forwarding);
        // One listener serves both switches. Either toggle saves all settings together and
        // re-applies the service state.
        CompoundButton.OnCheckedChangeListener l =
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean on) { saveSwitches(); }
                };
        enabled.setOnCheckedChangeListener(l);
        alwaysOn.setOnCheckedChangeListener(l);

        // reliability
        LinearLayout reliability = group(body, "Reliability");
        // trailItem rows also carry a short trailing label, which refresh sets through trail().
        iGateway = trailItem(reliability, R.drawable.ic_shield, "Default SMS app", "",
                new Runnable() { public void run() { gateway(); } });
        iPerm = trailItem(reliability, R.drawable.ic_lock, "SMS permission", "",
                new Runnable() { public void run() { askPermissions(); } });
        iBattery = trailItem(reliability, R.drawable.ic_battery, "Battery optimization", "",
                new Runnable() { public void run() { battery(); } });
        iBg = item(reliability, R.drawable.ic_restart, "Background & autostart", "",
                new Runnable() { public void run() { backgroundHelp(); } });
        iScan = item(reliability, R.drawable.ic_search_scan, "Scan inbox",
                "Find missed payments from the last 24 hours",
                new Runnable() { public void run() { scan(); } });
        shape(reliability);

        // diagnostics
        sectionLabel(body, "Diagnostics");
        // Holds no fixed rows; refreshDiag removes and re-adds every diagnostic line on each
        // refresh.
        diagBox = UI.col(this);
        diagBox.setBackground(UI.round(UI.SURFACE_HI, dp(24)));
        diagBox.setPadding(dp(20), dp(10), dp(20), dp(10));
        body.addView(diagBox, UI.lp(MATCH_PARENT, WRAP_CONTENT));

        // activity
        sectionLabel(body, "Recent payments");
        LinearLayout lc = UI.col(this);
        lc.setBackground(UI.round(UI.SURFACE_HI, dp(24)));
        lc.setPadding(0, dp(6), 0, dp(6));
        // logBox sits inside lc so that the Show all button stays below the rows when logBox is
        // cleared and refilled.
        logBox = UI.col(this);
        lc.addView(logBox, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        moreBtn = UI.text(this, "Show all", 14, UI.PRIMARY, true);
        moreBtn.setGravity(Gravity.CENTER);
        moreBtn.setBackground(UI.ripple(null, dp(20)));
        moreBtn.setOnClickListener(new View.OnClickListener() {
            // Clearing the signature guarantees that refreshLog rebuilds the list at the new
            // length instead of taking its unchanged-list shortcut.
            public void onClick(View v) { showAll = !showAll; lastLogSig = ""; refresh(); }
        });
        lc.addView(moreBtn, UI.lpm(MATCH_PARENT, dp(44), dp(12), 0, dp(12), dp(4)));
        body.addView(lc, UI.lp(MATCH_PARENT, WRAP_CONTENT));

        // The footer shows the phone ID, and tapping it copies that ID to the clipboard through
        // copy().
        TextView foot = UI.text(this, "Version 2.6  ·  Phone ID " + prefs.deviceId(), 12, UI.ON_VAR, false);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, dp(28), 0, dp(4));
        foot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { copy("Phone ID", prefs.deviceId()); }
        });
        body.addView(foot, UI.lp(MATCH_PARENT, WRAP_CONTENT));

        // top bar that turns solid as the page scrolls
        bar = UI.row(this);
        // The bar starts as the page background colour; the scroll listener below tints it as the
        // content moves under it.
        bar.setPadding(dp(4), 0, dp(4), 0);
        bar.setBackgroundColor(UI.BG);
        bar.addView(UI.iconButton(this, R.drawable.ic_back, UI.ON, new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }));
        barTitle = UI.headline(this, "SMS Reader", 21, UI.ON);
        bar.addView(barTitle, UI.lpm(0, WRAP_CONTENT, dp(6), 0, 0, 0));
        ((LinearLayout.LayoutParams) barTitle.getLayoutParams()).weight = 1;
        bar.addView(UI.iconButton(this, R.drawable.ic_help, UI.ON_VAR, new View.OnClickListener() {
            public void onClick(View v) { help(); }
        }));
        // Added after the scroll view, so the FrameLayout draws the bar on top of the content at a
        // fixed 64dp height.
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.TOP));

        // Fades the bar from BG to SURFACE_HI over the first 24dp of scroll. For example, a scroll
        // of 12dp gives t = 0.5, a half blend, and any scroll past 24dp is capped at t = 1.
        sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                int y = sv.getScrollY();
                bar.setBackgroundColor(blend(UI.BG, UI.SURFACE_HI,
                        Math.min(1f, y / (float) dp(24))));
            }
        });

        // stagger runs after the content is set so it acts on body's finished children. The retry
        // job is scheduled again on every create.
        setContentView(root);
        stagger(body, 40);
        RetryJob.schedulePeriodic(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if the service was stopped by the system but should run, bring it back now
        if (prefs.alwaysOn() && prefs.configured() && !KeepAliveService.running) {
            KeepAliveService.start(this);
        }
        // The first refresh shows the current state at once, the background ping refreshes again
        // when it finishes, and the tick takes over five seconds later.
        refresh();
        pingAsync();
        handler.postDelayed(tick, 5000);
    }

    /**
     * Removing the pending tick stops the five-second loop, because the Runnable only re-posts
     * itself when it runs.
     */
    @Override
    protected void onPause() { super.onPause(); handler.removeCallbacks(tick); }

    /**
     * The ping runs off the UI thread, then refresh is posted back so the server check and the
     * test row show the new ping result.
     */
    private void pingAsync() {
        new Thread(new Runnable() {
            public void run() {
                Uploader.ping(ReaderActivity.this);
                runOnUiThread(new Runnable() { public void run() { refresh(); } });
            }
        }).start();
    }

    /**
     * Blends each RGB channel linearly by t and forces the result fully opaque, so any alpha in a
     * or b is ignored. For example, a red channel of 0 and 255 at t = 0.5 gives (int) 127.5 = 127.
     */
    private static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return 0xFF000000 | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    // ---------- hero ----------

    private View buildHero() {
        // Only the structure is built here; background, icon, texts and chips are all set by
        // refresh.
        hero = UI.col(this);
        hero.setPadding(dp(20), dp(20), dp(20), dp(20));

        LinearLayout top = UI.row(this);
        heroIcon = new FrameLayout(this);
        // The drawable and tint set here are placeholders; refresh swaps both on every pass.
        heroIconV = UI.icon(this, R.drawable.ic_check_circle, 0xFFFFFFFF, 28);
        heroIcon.addView(heroIconV, flp(dp(28), dp(28), Gravity.CENTER));
        top.addView(heroIcon, UI.lp(dp(56), dp(56)));
        LinearLayout tt = UI.col(this);
        heroTitle = UI.headline(this, "", 22, UI.ON);
        heroSub = UI.text(this, "", 14, UI.ON_VAR, false);
        tt.addView(heroTitle);
        tt.addView(heroSub, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, dp(4), 0, 0));
        top.addView(tt, UI.lpm(0, WRAP_CONTENT, dp(16), 0, 0, 0));
        ((LinearLayout.LayoutParams) tt.getLayoutParams()).weight = 1;
        hero.addView(top);

        // sent, pending and failed counters
        LinearLayout stats = UI.row(this);
        // Each call adds one equal-width tile and returns its number TextView, which setCount
        // later updates.
        statSent = stat(stats, "Sent", true);
        statWait = stat(stats, "Pending", false);
        statErr = stat(stats, "Failed", false);
        hero.addView(stats, UI.lpm(MATCH_PARENT, WRAP_CONTENT, 0, dp(20), 0, 0));

        // what is and isn't ready, as quiet chips
        heroChecks = UI.row(this);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(heroChecks);
        hero.addView(hs, UI.lpm(MATCH_PARENT, WRAP_CONTENT, 0, dp(16), 0, 0));

        return hero;
    }

    /**
     * The first tile gets no left margin and later tiles an 8dp gap; weight 1 on each keeps the
     * tiles the same width.
     */
    private TextView stat(LinearLayout parent, String label, boolean first) {
        LinearLayout c = UI.col(this);
        c.setPadding(dp(16), dp(14), dp(12), dp(14));
        c.setBackground(UI.round(UI.dark ? 0x22FFFFFF : 0xB3FFFFFF, dp(18)));
        TextView n = UI.headline(this, "0", 26, UI.ON);
        TextView l = UI.text(this, label, 13, UI.ON_VAR, false);
        c.addView(n);
        c.addView(l, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, dp(2), 0, 0));
        parent.addView(c, UI.lpm(0, WRAP_CONTENT, first ? 0 : dp(8), 0, 0, 0));
        ((LinearLayout.LayoutParams) c.getLayoutParams()).weight = 1;
        return n;
    }

    /**
     * A passing check gets a neutral outline and a check icon, while a failing one colours its
     * outline, icon and text with UI.ERR.
     */
    private View check(String label, boolean ok) {
        LinearLayout r = UI.row(this);
        r.setPadding(dp(8), 0, dp(12), 0);
        r.setBackground(UI.outlined(0, ok ? (UI.dark ? 0x44FFFFFF : 0x33000000) : UI.ERR, dp(1), dp(8)));
        r.addView(UI.icon(this,
                ok ? R.drawable.ic_check : R.drawable.ic_close,
                ok ? UI.ON : UI.ERR, 18));
        TextView t = UI.text(this, label, 13, ok ? UI.ON : UI.ERR, true);
        r.addView(t, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, dp(6), 0, 0, 0));
        // Layout params are set on the chip itself because refresh adds it with a plain addView.
        // The 8dp right margin spaces the chips apart.
        r.setLayoutParams(UI.lpm(WRAP_CONTENT, dp(32), 0, 0, dp(8), 0));
        return r;
    }

    // ---------- refresh ----------

    private void refresh() {
        // Guards against calls before onCreate has built the hero views. Every view written below
        // would still be null at that point.
        if (heroTitle == null) return;
        Store st = Store.get(this);

        // All states are sampled once at the start, so the hero, the chips and the rows agree
        // within a single pass.
        boolean sms = hasSms();
        boolean conf = prefs.configured();
        boolean bat = batteryOk();
        boolean gw = SmsDeliverReceiver.isDefault(this);
        // the server counts as reachable if a ping succeeded in the last 20 minutes
        boolean server = System.currentTimeMillis() - prefs.lastPingOk() < 20 * 60_000;
        // the service only counts as missing when always-on is wanted and gateway mode is off
        boolean running = gw || KeepAliveService.running || !prefs.alwaysOn();
        // healthy also needs forwarding enabled, but the issue count leaves that out and ignores
        // battery. When setup is complete, forwarding is on and healthy is still false, at least
        // one of sms, server or running is false, so the count is always at least 1 in that
        // branch.
        boolean healthy = sms && conf && server && prefs.enabled() && running;
        int issues = 0;
        if (!sms) issues++;
        if (!conf) issues++;
        if (!server) issues++;
        if (!running) issues++;

        // state of the whole reader, said plainly
        String title;
        int bg, iconBg, icon;
        // The branches are checked in order: incomplete setup first, then paused forwarding, then
        // healthy, with the error card as the remaining case.
        if (!conf) {
            title = "Finish setup"; bg = UI.SURFACE_HI; iconBg = UI.PRIMARY; icon = R.drawable.ic_key;
        } else if (!prefs.enabled()) {
            title = "Forwarding is paused"; bg = UI.SURFACE_HI; iconBg = UI.ON_VAR; icon = R.drawable.ic_schedule;
        } else if (healthy) {
            title = "Reader is active"; bg = UI.PRIMARY_C; iconBg = UI.PRIMARY; icon = R.drawable.ic_check_circle;
        } else {
            title = issues == 1 ? "1 issue needs attention" : issues + " issues need attention";
            bg = UI.ERR_C; iconBg = UI.ERR; icon = R.drawable.ic_error;
        }
        hero.setBackground(UI.round(bg, dp(28)));
        heroIcon.setBackground(UI.oval(iconBg));
        heroIconV.setImageResource(icon);
        // The icon is tinted dark only in dark theme on a coloured circle. The grey "paused"
        // circle and light theme both keep it white.
        heroIconV.setColorFilter(UI.dark && iconBg != UI.ON_VAR ? 0xFF0B1A33 : 0xFFFFFFFF);
        heroTitle.setText(title);

        // The last_upload diagnostic time is shown through ago(), so 0 reads as "never". Gateway
        // mode adds a prefix to the subtitle.
        long up = prefs.diagTime("last_upload");
        heroSub.setText(!conf ? "Add your server URL and API key below"
                : (gw ? "Gateway mode  ·  " : "") + "Last upload " + ago(up));

        // counters animate from zero the first time they show, so the page
        // settles into life instead of snapping there. Later refreshes just
        // set the value quietly.
        setCount(statSent, st.count(Store.SENT) + st.count(Store.EXISTS));
        setCount(statWait, st.count(Store.PENDING));
        setCount(statErr, st.count(Store.ERROR));
        // Set after all three counters so the whole first pass animates, and every later pass
        // writes the values directly.
        counted = true;

        // The chips are rebuilt on every pass rather than updated in place.
        heroChecks.removeAllViews();
        heroChecks.addView(check("SMS", sms));
        heroChecks.addView(check("API key", conf));
        heroChecks.addView(check("Server", server));
        heroChecks.addView(check("Service", running));
        heroChecks.addView(check("Battery", bat));

        // settings rows
        String u = prefs.url();
        // An empty URL shows a prompt with state -1; otherwise the URL itself is shown with state
        // 1.
        iUrl.state(u.isEmpty() ? "Tap to add your Server URL" : u, u.isEmpty() ? -1 : 1);
        String k = prefs.apiKey();
        // Shows eight dots plus the last four characters when the key is longer than four. For
        // example, "abcdef" becomes "••••••••cdef", and a key of four characters or fewer shows
        // only the dots.
        iKey.state(k.isEmpty() ? "Not set" : "••••••••" + (k.length() > 4 ? k.substring(k.length() - 4) : ""), k.isEmpty() ? -1 : 1);
        iName.state(prefs.deviceName(), 0);
        iSenders.state(sendersSummary(prefs.senders()), 0);

        long ping = prefs.lastPingOk();
        // This row is flagged only when setup is complete but no ping has succeeded within the
        // 20-minute window.
        iTest.state(ping > 0 ? "Last reached the server " + ago(ping)
                        : "Check that the server accepts this key",
                (conf && !server) ? -1 : 0);

        iGateway.state(gw ? "Every SMS is delivered straight to this app"
                        : "Recommended for 100% reliable capture",
                0);
        iGateway.trail(gw ? "On" : "Off", gw ? 1 : 0);
        iPerm.state(sms ? "Allowed to read incoming SMS" : "Required to read payment SMS", sms ? 0 : -1);
        iPerm.trail(sms ? "Allowed" : "Required", sms ? 1 : -1);
        iBattery.state(bat ? "Unrestricted · the reader won't be paused"
                        : "The phone may pause the reader",
                bat ? 0 : -1);
        // The wording is inverted on purpose: "Off" means battery optimization is off, which is
        // the good case where bat is true.
        iBattery.trail(bat ? "Off" : "On", bat ? 1 : -1);
        // A null manufacturer falls back to generic wording; otherwise its first letter is
        // capitalised.
        iBg.state("Autostart and background settings for "
                + (Build.MANUFACTURER == null ? "this phone" : cap(Build.MANUFACTURER)), 0);

        refreshDiag();
        refreshLog(st);
    }

    /**
     * After the first refresh the value is written directly. The first time, the text animates
     * from 0 to the target over 900 ms, showing round(to × fraction) on each frame; a target of 37
     * at fraction 0.5 shows 19.
     */
    private void setCount(final TextView t, int to) {
        if (counted) { t.setText(String.valueOf(to)); return; }
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(900);
        va.setInterpolator(EMPHASIZED_DECEL);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                t.setText(String.valueOf(Math.round(to * (Float) a.getAnimatedValue())));
            }
        });
        va.start();
    }

    /**
     * Only the first character is upper-cased and the rest is left as is. An empty string is
     * returned unchanged, which covers the null-manufacturer case in refreshDiag.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Splits the list on commas and newlines, takes the text after the first "=" (or the whole
     * part when there is none), trims it and keeps first-seen order without duplicates. For
     * example, "A=X, B=Y\nC=X" gives "X, Y", and an empty list gives "No senders".
     */
    private String sendersSummary(String senders) {
        List<String> names = new ArrayList<>();
        for (String p : senders.split("[,\\n]")) {
            String[] kv = p.split("=");
            String v = (kv.length > 1 ? kv[1] : kv[0]).trim();
            if (!v.isEmpty() && !names.contains(v)) names.add(v);
        }
        if (names.isEmpty()) return "No senders";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(names.get(i));
        }
        return b.toString();
    }

    /**
     * Zero or negative times mean "never happened". A time in the future gives negative seconds
     * and reads "just now". Between 45 and 119 seconds both show "1 min". For example, 7,300
     * seconds gives 7300 / 3600 = 2, which reads "2 hours ago".
     */
    private String ago(long time) {
        if (time <= 0) return "never";
        long s = (System.currentTimeMillis() - time) / 1000;
        if (s < 45) return "just now";
        if (s < 3600) { long m = s / 60; return (m <= 1 ? "1 min" : m + " min") + " ago"; }
        if (s < 86400) { long h = s / 3600; return (h == 1 ? "1 hour" : h + " hours") + " ago"; }
        long d = s / 86400;
        return (d == 1 ? "1 day" : d + " days") + " ago";
    }

    /**
     * state 0 draws no dot, a positive state draws a green dot and a negative state draws a red
     * dot and also colours the value red.
     */
    private void diagRow(String label, String value, int state) {
        LinearLayout r = UI.row(this);
        r.setMinimumHeight(dp(40));
        TextView l = UI.text(this, label, 14, UI.ON_VAR, false);
        r.addView(l, UI.lpm(0, WRAP_CONTENT, 0, 0, dp(12), 0));
        ((LinearLayout.LayoutParams) l.getLayoutParams()).weight = 1;
        // The dot comes before the value text, so it sits between the weighted label and the
        // value.
        if (state != 0) {
            View dot = new View(this);
            dot.setBackground(UI.oval(state > 0 ? UI.OK : UI.ERR));
            r.addView(dot, UI.lpm(dp(8), dp(8), 0, 0, dp(8), 0));
        }
        r.addView(UI.text(this, value, 14, state < 0 ? UI.ERR : UI.ON, true));
        diagBox.addView(r, UI.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Every row is removed and re-added on each pass, so the set of rows can change with the API
     * level or with a new error.
     */
    private void refreshDiag() {
        diagBox.removeAllViews();
        // Android version and manufacturer
        diagRow("Android",
                Build.VERSION.RELEASE + " · " + cap(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER), 0);

        // background service, restrictions, standby bucket and the remote switch
        boolean svc = KeepAliveService.running;
        diagRow("Background service", svc ? "Running" : "Stopped",
                svc ? 1 : (prefs.alwaysOn() ? -1 : 0));
        // isBackgroundRestricted and getAppStandbyBucket both need API 28, so older phones simply
        // get no row for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            boolean restricted = am != null && am.isBackgroundRestricted();
            diagRow("Background restriction", restricted ? "Restricted" : "None",
                    restricted ? -1 : 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager us = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            if (us != null) {
                int b = us.getAppStandbyBucket();
                String name;
                // Values in between the platform's standby buckets fall to the next name. Buckets
                // from restricted up are red, rare ones neutral and more active ones green.
                if (b <= UsageStatsManager.STANDBY_BUCKET_ACTIVE) name = "Active";
                else if (b <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET) name = "Working set";
                else if (b <= UsageStatsManager.STANDBY_BUCKET_FREQUENT) name = "Frequent";
                else if (b <= UsageStatsManager.STANDBY_BUCKET_RARE) name = "Rare";
                else name = "Restricted";
                diagRow("Standby bucket", name, b >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED ? -1
                        : (b >= UsageStatsManager.STANDBY_BUCKET_RARE ? 0 : 1));
            }
        }
        // The text comes from Kill.status, and the dot is green or red according to Kill.allowed.
        diagRow("Remote switch (GitHub)", Kill.status(this), Kill.allowed(this) ? 1 : -1);

        // liveness: has the reader checked in lately, and by what means
        long sc = prefs.diagTime("last_scan");
        boolean defaultSms = SmsDeliverReceiver.isDefault(this);
        // a check older than 3 minutes only matters when gateway mode is off
        diagRow("Last background check", cap(ago(sc)),
                sc <= 0 || System.currentTimeMillis() - sc >= 180000 ? (defaultSms ? 0 : -1) : 1);
        diagRow("Last SMS signal", cap(ago(prefs.diagTime("last_broadcast"))), 0);
        diagRow("Last successful upload", cap(ago(prefs.diagTime("last_upload"))), 0);

        String err = prefs.diag("service_error");
        if (!err.isEmpty()) {
            // Long errors are cut to their first 30 characters plus an ellipsis so the row stays
            // on one line.
            diagRow("Last error", err.length() > 30 ? err.substring(0, 30) + "…" : err, -1);
        }
    }

    /**
     * The signature joins the mode prefix with every message id and status. When it matches the
     * last drawn list the method returns early, so the five-second tick does not rebuild unchanged
     * rows. Because of that early return, the button text and visibility are also recomputed only
     * when the list changes.
     */
    private void refreshLog(Store st) {
        List<Store.Msg> list = st.recent(showAll ? 50 : 6);
        StringBuilder sig = new StringBuilder(showAll ? "a" : "s");
        for (Store.Msg m : list) sig.append(m.id).append(m.status).append(';');
        if (sig.toString().equals(lastLogSig)) return;
        lastLogSig = sig.toString();

        logBox.removeAllViews();
        int total = st.count(Store.SENT) + st.count(Store.EXISTS) + st.count(Store.PENDING) + st.count(Store.ERROR);
        // The total sums the four statuses shown in the list, and the toggle appears only when
        // there are more than the six rows of the short view.
        moreBtn.setVisibility(total > 6 ? View.VISIBLE : View.GONE);
        moreBtn.setText(showAll ? "Show less" : "Show all");

        // An empty list draws a single placeholder card and returns before the formatter is
        // created.
        if (list.isEmpty()) {
            LinearLayout e = UI.col(this);
            e.setGravity(Gravity.CENTER);
            e.setPadding(dp(24), dp(28), dp(24), dp(28));
            FrameLayout ic = new FrameLayout(this);
            ic.setBackground(UI.oval(UI.PRIMARY_C));
            ic.addView(UI.icon(this, R.drawable.ic_receipt, UI.ON_PRIMARY_C, 28), flp(dp(28), dp(28), Gravity.CENTER));
            e.addView(ic, UI.lp(dp(64), dp(64)));
            TextView t = UI.text(this, "No payments yet", 16, UI.ON, true);
            e.addView(t, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, dp(14), 0, 0));
            TextView s = UI.text(this, "Incoming bKash, Nagad, Rocket and Upay payments will appear here.", 14, UI.ON_VAR, false);
            s.setGravity(Gravity.CENTER);
            e.addView(s, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, dp(4), 0, 0));
            logBox.addView(e, UI.lp(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        // One formatter is shared by all rows. Locale.US keeps month names and AM/PM in English
        // whatever the phone's language.
        SimpleDateFormat f = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
        for (final Store.Msg m : list) logBox.addView(logRow(m, f));
    }

    private View logRow(final Store.Msg m, SimpleDateFormat f) {
        LinearLayout r = UI.row(this);
        r.setPadding(dp(16), dp(12), dp(16), dp(12));
        r.setBackground(UI.ripple(null, 0));
        // A null or empty method becomes "?" for both the avatar and the label beside the amount.
        String meth = m.method == null || m.method.isEmpty() ? "?" : m.method;
        r.addView(UI.avatar(this, meth, meth, 40));

        LinearLayout mid = UI.col(this);
        LinearLayout top = UI.row(this);
        TextView amt = UI.headline(this, "৳" + m.amount, 17, UI.ON);
        top.addView(amt);
        top.addView(UI.text(this, "  " + meth, 14, UI.ON_VAR, false));
        mid.addView(top);
        String detail = m.trx + "  ·  " + f.format(new Date(m.created));
        // For failed rows with a message other than "OK", that message replaces the usual
        // transaction ID and time line.
        if (m.info != null && !"OK".equals(m.info) && Store.ERROR.equals(m.status)) detail = m.info;
        TextView sub = UI.text(this, detail, 13, UI.ON_VAR, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(sub, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, dp(2), 0, 0));
        r.addView(mid, UI.lpm(0, WRAP_CONTENT, dp(16), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) mid.getLayoutParams()).weight = 1;

        // status as a small tinted chip, not a bare word
        String st = m.status;
        // Any status other than sent, exists or pending, including null, falls through to the red
        // Failed chip.
        boolean sent = Store.SENT.equals(st) || Store.EXISTS.equals(st);
        boolean wait = Store.PENDING.equals(st);
        LinearLayout chip = UI.row(this);
        chip.setPadding(dp(6), 0, dp(10), 0);
        int fg = sent ? UI.OK : (wait ? UI.WARN : UI.ERR);
        chip.setBackground(UI.round(sent ? UI.OK_C : (wait ? UI.SURFACE_HIGHEST : UI.ERR_C), dp(8)));
        chip.addView(UI.icon(this,
                sent ? R.drawable.ic_check : (wait ? R.drawable.ic_schedule : R.drawable.ic_error),
                fg, 16));
        chip.addView(UI.text(this, sent ? "Sent" : (wait ? "Pending" : "Failed"), 12, fg, true),
                UI.lpm(WRAP_CONTENT, WRAP_CONTENT, dp(4), 0, 0, 0));
        r.addView(chip, UI.lp(WRAP_CONTENT, dp(28)));

        // Tapping a row opens a detail sheet. It has a single action, so the pick index is ignored
        // and it always copies the transaction ID.
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sheet("৳" + m.amount + " · " + (m.method == null ? "" : m.method),
                        "Transaction ID: " + m.trx
                                + (m.sender == null || m.sender.isEmpty() ? "" : "\nFrom: " + m.sender)
                                + "\nReceived: " + new SimpleDateFormat("MMM d, yyyy · h:mm a", Locale.US).format(new Date(m.created))
                                + "\nStatus: " + ThreadActivity.statusLabel(m.status)
                                + (m.info != null && !"OK".equals(m.info) ? " (" + m.info + ")" : ""),
                        new int[]{R.drawable.ic_copy}, new String[]{"Copy transaction ID"},
                        new Pick() { public void on(int w) { copy("TrxID", m.trx); } });
            }
        });
        return r;
    }

    // ---------- actions ----------

    private void editUrl() {
        // The entered value is trimmed and must start with "http"; otherwise a toast is shown and
        // nothing is saved.
        dialog(R.drawable.ic_link, "Server URL",
                "Your Ledgerly server address, ending in /api/reader.",
                prefs.url(), "Server URL", false, "Save", "Cancel", new Input() {
                    public void on(String v) {
                        String s = v.trim();
                        if (!s.startsWith("http")) { toast("Enter a full URL starting with https://"); return; }
                        // Prefs.save takes every setting at once, so the other fields are re-read
                        // from prefs and the switches to keep them as they are.
                        prefs.save(s, prefs.apiKey(), prefs.senders(), alwaysOn.isChecked(), enabled.isChecked());
                        afterConfig();
                    }
                });
    }

    private void editKey() {
        dialog(R.drawable.ic_key, "API key",
                "Your Device key from the Ledgerly panel (Devices page).",
                prefs.apiKey(), "Paste your API key", false, "Save", "Cancel", new Input() {
                    public void on(String v) {
                        // The key is trimmed before it is saved; afterConfig then re-applies the
                        // service state with the new key.
                        prefs.save(prefs.url(), v.trim(), prefs.senders(), alwaysOn.isChecked(), enabled.isChecked());
                        afterConfig();
                    }
                });
    }

    private void editName() {
        dialog(R.drawable.ic_phone, "Phone name",
                "Shown in the admin panel so you can tell phones apart.",
                prefs.deviceName(), "e.g. bKash agent phone", false, "Save", "Cancel", new Input() {
                    // The name is stored through its own setter, not Prefs.save, then a background
                    // ping runs and the screen refreshes.
                    public void on(String v) { prefs.setDeviceName(v); pingAsync(); refresh(); }
                });
    }

    private void editSenders() {
        dialog(R.drawable.ic_list, "Sender list",
                "One entry per sender, as SENDER=Method, separated by commas.",
                prefs.senders(), "bKash=bKash,NAGAD=Nagad,16216=Rocket,upay=Upay",
                true, "Save", "Cancel", new Input() {
                    public void on(String v) {
                        // Blank input restores the built-in default list; anything else is trimmed
                        // when it is saved.
                        String s = v.trim().isEmpty() ? Prefs.DEFAULT_SENDERS : v;
                        prefs.save(prefs.url(), prefs.apiKey(), s.trim(), alwaysOn.isChecked(), enabled.isChecked());
                        refresh();
                    }
                });
    }

    /**
     * The service state is applied first, because it depends on the just-saved settings; the ping
     * and the refresh then report the new state.
     */
    private void afterConfig() {
        applyService();
        pingAsync();
        refresh();
        toast("Saved");
    }

    private void saveSwitches() {
        prefs.save(prefs.url(), prefs.apiKey(), prefs.senders(), alwaysOn.isChecked(), enabled.isChecked());
        applyService();
        refresh();
    }

    /**
     * The service starts only when always-on is on and setup is complete, and stops only when
     * always-on is off. If always-on is on but setup is incomplete, neither happens. The retry job
     * is rescheduled and any queued messages are flushed every time.
     */
    private void applyService() {
        if (alwaysOn.isChecked() && prefs.configured()) KeepAliveService.start(this);
        else if (!alwaysOn.isChecked()) KeepAliveService.stop(this);
        RetryJob.schedulePeriodic(this);
        // push anything still queued
        Engine.flushAsync(this);
    }

    /**
     * Without complete settings, the key editor opens instead of a test. URL and key are captured
     * before the thread starts, so an edit made during the test does not change what is being
     * checked.
     */
    private void test() {
        if (!prefs.configured()) { editKey(); return; }
        iTest.state("Testing…", 0);
        final String u = prefs.url(), k = prefs.apiKey();
        new Thread(new Runnable() {
            public void run() {
                // A result starting with "Connected" counts as success; it also records a ping, so
                // the server check turns green on the next refresh.
                final String r = Uploader.test(u, k);
                if (r.startsWith("Connected")) Uploader.ping(ReaderActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        boolean ok = r.startsWith("Connected");
                        // The text returned by Uploader.test is shown as the dialog body whether
                        // the test passed or failed.
                        dialog(ok ? R.drawable.ic_check_circle : R.drawable.ic_error,
                                ok ? "Connected" : "Connection failed", r,
                                null, null, false, "Done", null, null);
                        refresh();
                    }
                });
            }
        }).start();
    }

    private void askPermissions() {
        // Below API 23, SMS permissions are granted at install and hasSms is already true, so only
        // the toast path can run. On API 33 and above, the notification permission is requested
        // together with the SMS pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasSms()) {
            List<String> p = new ArrayList<String>();
            p.add(Manifest.permission.RECEIVE_SMS);
            p.add(Manifest.permission.READ_SMS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) p.add(Manifest.permission.POST_NOTIFICATIONS);
            requestPermissions(p.toArray(new String[0]), REQ_PERMS);
        } else toast("SMS permission is already allowed");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // still denied: point the user to "Allow restricted settings" in App info
        if (!hasSms()) {
            dialog(R.drawable.ic_lock, "Permission blocked",
                    "Open App info, tap ⋮ › Allow restricted settings, then allow SMS.",
                    null, null, false, "Open App info", "Cancel", new Input() {
                        public void on(String v) { appInfo(); }
                    });
        }
        refresh();
    }

    private void battery() {
        try {
            // Below API 23 nothing happens. If the direct exemption request cannot start, the
            // general optimization list is opened instead, and a failure there is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (batteryOk()) { toast("Battery optimization is already off"); return; }
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Exception e) {
            // fall back to the settings list
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }

    /**
     * While this app is not the default SMS app, the dialog offers to request the role. Once it
     * is, the dialog offers the default-apps settings, falling back to App info if that screen is
     * missing.
     */
    private void gateway() {
        if (!SmsDeliverReceiver.isDefault(this)) {
            dialog(R.drawable.ic_shield, "Turn on gateway mode?",
                    "Ledgerly becomes your default SMS app. Every SMS is delivered "
                            + "straight to it, and you keep reading and sending messages "
                            + "here as usual.\n\nPicture messages (MMS) aren't supported.",
                    null, null, false, "Turn on", "Cancel",
                    new Input() { public void on(String v) { requestDefaultSms(); } });
            return;
        }
        dialog(R.drawable.ic_shield, "Gateway mode is on",
                "Ledgerly is your default SMS app, so every SMS arrives here directly "
                        + "and no phone setting can block it.",
                null, null, false, "Default apps", "Done",
                new Input() {
                    public void on(String v) {
                        try { startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
                        catch (Exception e) { appInfo(); }
                    }
                });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The result code is ignored and the real default-SMS state is checked again, because the
        // user may have declined.
        if (req == REQ_DEFAULT) {
            boolean on = SmsDeliverReceiver.isDefault(this);
            toast(on ? "Gateway mode is on" : "Gateway mode wasn't turned on");
            // start the service right away
            if (on && prefs.configured()) KeepAliveService.start(this);
            refresh();
        }
    }

    /**
     * The lowercase manufacturer name is matched by substring, and the first matching branch wins,
     * with a generic fallback. A null manufacturer becomes an empty string and always gets the
     * fallback text.
     */
    private void backgroundHelp() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String how;
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))
            how = "1. App info › App permissions › Other permissions › Service SMS and Notification SMS: Allow. This is the most important step.\n2. Turn on Autostart.\n3. Battery saver: No restrictions.";
        else if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus"))
            how = "Turn on Auto launch and Allow background activity. Under Battery, allow background activity.";
        else if (m.contains("vivo") || m.contains("iqoo"))
            how = "Turn on Background startup (Autostart). Under Battery, allow high background power consumption.";
        else if (m.contains("samsung"))
            how = "App info › Battery: Unrestricted. Then Battery › Background usage limits: add this app to Never sleeping apps.";
        else if (m.contains("huawei") || m.contains("honor"))
            how = "App launch › Manage manually, and turn on all three options.";
        else
            how = "App info › Battery (App battery usage): Unrestricted.";
        // The sheet has two actions: index 0 opens the vendor autostart screen and any other index
        // opens App info.
        sheet("Keep the reader running",
                how + "\n\nThen lock the app in Recent apps. With gateway mode on, this is optional.",
                new int[]{R.drawable.ic_restart, R.drawable.ic_info},
                new String[]{"Open autostart settings", "Open App info"},
                new Pick() {
                    public void on(int w) { if (w == 0) openAutostart(); else appInfo(); }
                });
    }

    /** Opens the first vendor autostart screen that exists, or App info if none does. */
    private void openAutostart() {
        // Each component is tried in order. startActivity throws when a component does not exist
        // on the phone, so the catch moves on to the next one. App info is opened only if every
        // one fails.
        String[][] targets = {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
        };
        for (String[] t : targets) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName(t[0], t[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            } catch (Exception ignored) {}
        }
        appInfo();
    }

    /**
     * Any failure to open App info is ignored, so this call has no visible effect when the screen
     * cannot start.
     */
    private void appInfo() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    /**
     * Without SMS permission the scan does not run, and the permission request is shown instead.
     */
    private void scan() {
        if (!hasSms()) { askPermissions(); return; }
        iScan.state("Scanning…", 0);
        new Thread(new Runnable() {
            public void run() {
                // The whole chain runs on a worker thread: scan the last 24 hours of the inbox,
                // mark failed messages for retry, then upload. n is the count that the scan
                // returns.
                final int n = Engine.scanInbox(ReaderActivity.this, 24);
                Store.get(ReaderActivity.this).retryErrors();
                Uploader.flush(ReaderActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        iScan.state("Find missed payments from the last 24 hours", 0);
                        toast(n == 0 ? "No missed payments found"
                                : (n == 1 ? "Found 1 new payment" : "Found " + n + " new payments"));
                        // The signature is cleared so the list redraws even if only counts
                        // changed.
                        lastLogSig = ""; refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * The help sheet has no icons and a single dismiss button; a null pick means tapping it does
     * nothing else.
     */
    private void help() {
        sheet("How SMS Reader works",
                "It reads money-received SMS from bKash, Nagad, Rocket and Upay and "
                        + "sends them to your server, so deposits are approved automatically.\n\n"
                        + "1. Set your server URL and API key\n"
                        + "2. Turn on gateway mode (recommended)\n"
                        + "3. Turn off battery optimization\n"
                        + "4. Test the connection\n\n"
                        + "Send Money, Cash Out, OTP and promotional SMS are never uploaded.",
                null, new String[]{"Got it"}, null);
    }

    /**
     * On API 23 and above, both RECEIVE_SMS and READ_SMS must be granted; either one alone counts
     * as missing.
     */
    private boolean hasSms() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Before API 23 there is no battery optimization, so the check passes. A missing PowerManager
     * counts as not exempt.
     */
    private boolean batteryOk() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }
}
