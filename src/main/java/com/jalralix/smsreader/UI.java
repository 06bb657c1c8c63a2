/*
 * The app's small view toolkit, all static. Both screens build their layouts in code, so this file
 * holds what they share: the colour palette, chosen once from the system night mode; makers for
 * rows, columns, layout params and text views; rounded, outlined, oval and ripple drawables;
 * tinted icons and icon buttons; the letter avatar; and the date, address and brand helpers that
 * the conversation screen and the payment list use to label messages and senders.
 */
package com.jalralix.smsreader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Static helpers for colours, views, drawables, dates and sender addresses. */
public final class UI {

    /** Not instantiated; everything here is static. */
    private UI() { }

    /**
     * True when the system is in night mode. Read once when the class loads, and every colour
     * below takes its light or dark value from it.
     */
    public static boolean dark = (Resources.getSystem().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

    /** Page background, behind the cards and under the top bars. */
    public static int BG = dark ? 0xFF111318 : 0xFFF9F9FF;
    /** Card surface: setting groups, diagnostics, recent payments, the composer pill. */
    public static int SURFACE_HI = dark ? 0xFF282A2F : 0xFFECEDF4;
    /** A step above SURFACE_HI, for chips that sit on a card. */
    public static int SURFACE_HIGHEST = dark ? 0xFF33353A : 0xFFE1E2E9;
    /** Accent for buttons, links, section labels and the active icon circles. */
    public static int PRIMARY = dark ? 0xFFAAC7FF : 0xFF3A5F9E;
    /** Pale (light) or deep (dark) accent container, e.g. the healthy status card. */
    public static int PRIMARY_C = dark ? 0xFF284777 : 0xFFD6E3FF;
    /** Main text and icon colour on BG and the surfaces. */
    public static int ON = dark ? 0xFFE2E2E9 : 0xFF191C20;
    /** Secondary text and icon colour on BG and the surfaces. */
    public static int ON_VAR = dark ? 0xFFC4C6D0 : 0xFF44474E;
    /** Text and icons drawn on PRIMARY. */
    public static int ON_PRIMARY = dark ? 0xFF0A305F : 0xFFFFFFFF;
    /** Text and icons drawn on PRIMARY_C. */
    public static int ON_PRIMARY_C = dark ? 0xFFD6E3FF : 0xFF001B3E;
    /** Error red for failed checks, failed uploads and required steps. */
    public static int ERR = dark ? 0xFFFFB4AB : 0xFFBA1A1A;
    /** Error container: the problem status card, failed bubbles and chips. */
    public static int ERR_C = dark ? 0xFF93000A : 0xFFFFDAD6;
    /** Success green for passed checks and uploaded payments. */
    public static int OK = dark ? 0xFF7DDC8F : 0xFF1B6D35;
    /** Success container behind OK text. */
    public static int OK_C = dark ? 0xFF0F5223 : 0xFFC6EFCC;
    /** Amber for waiting states such as a pending upload. */
    public static int WARN = dark ? 0xFFF5BD52 : 0xFF7F5700;
    /** Fill of incoming message bubbles. */
    public static int BUBBLE_IN = dark ? 0xFF33353A : 0xFFE6E8EF;
    /**
     * Fill of outgoing message bubbles. It is the accent container, so ON_BUBBLE_OUT also reads on
     * ERR_C, the fill of a failed outgoing bubble.
     */
    public static int BUBBLE_OUT = PRIMARY_C;
    /** Text and links on outgoing (and failed) bubbles. */
    public static int ON_BUBBLE_OUT = ON_PRIMARY_C;

    /** Avatar fills for senders without a brand colour; all dark enough for white letters. */
    private static final int[] AVATARS = {
            0xFF3F51B5, 0xFF00796B, 0xFF8E24AA, 0xFFC2185B,
            0xFF5D4037, 0xFF1565C0, 0xFFE65100, 0xFF2E7D32,
    };

    /** Converts density-independent pixels to pixels for the given context. */
    private static int px(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    // ---------- layouts ----------

    /** A vertical LinearLayout. */
    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** A horizontal LinearLayout whose children are centred vertically. */
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** LinearLayout params of the given width and height (MATCH_PARENT, WRAP_CONTENT or pixels). */
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /** LinearLayout params with a weight, for a child that takes a share of the free space. */
    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    /** LinearLayout params with left, top, right and bottom margins in pixels. */
    public static LinearLayout.LayoutParams lpm(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }

    // ---------- text ----------

    /** A TextView of sp size and colour, in the regular or bold sans-serif face. */
    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(bold ? Typeface.create("sans-serif", Typeface.BOLD) : regular());
        return t;
    }

    /** A title TextView in the medium sans-serif face. */
    public static TextView headline(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /** The plain sans-serif face, for text views and inputs made outside this class. */
    public static Typeface regular() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    // ---------- drawables ----------

    /** A filled rectangle with rounded corners of the given radius in pixels. */
    public static Drawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /** A rounded rectangle with a fill (0 for none) and a stroke of the given width. */
    public static Drawable outlined(int fill, int stroke, int strokeWidth, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(strokeWidth, stroke);
        g.setCornerRadius(radius);
        return g;
    }

    /** A filled oval; a circle when the view is square. */
    public static Drawable oval(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * A touch ripple over the content drawable (null for none). The ripple is clipped to a
     * rounded rectangle of the given radius, so 0 gives a plain rectangle.
     */
    public static Drawable ripple(Drawable content, float radius) {
        int tint = dark ? 0x33FFFFFF : 0x1F000000;
        return new RippleDrawable(ColorStateList.valueOf(tint), content,
                round(0xFFFFFFFF, radius));
    }

    // ---------- icons ----------

    /** A square ImageView of sizeDp showing the icon tinted with one colour. */
    public static ImageView icon(Context c, int res, int tint, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(tint);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int s = px(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return v;
    }

    /**
     * A 48dp touch target with a 24dp tinted icon in the middle and a round ripple. The listener
     * may be null and set later.
     */
    public static ImageView iconButton(Context c, int res, int tint, View.OnClickListener l) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(tint);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int p = px(c, 12);
        v.setPadding(p, p, p, p);
        v.setBackground(ripple(null, px(c, 24)));
        v.setOnClickListener(l);
        int s = px(c, 48);
        v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return v;
    }

    /**
     * A circle of sizeDp with the name's first letter in white, or "#" when the name starts with a
     * digit or '+' (or is empty). Payment brands keep their own colour; anyone else gets a colour
     * picked from the name, so the same name always looks the same.
     */
    public static View avatar(Context c, String name, String address, int sizeDp) {
        String n = name == null ? "" : name.trim();
        String letter = n.isEmpty() || Character.isDigit(n.charAt(0)) || n.charAt(0) == '+'
                ? "#" : n.substring(0, 1).toUpperCase(Locale.ROOT);
        int color = brand(address);
        if (color == 0) color = AVATARS[Math.abs(n.hashCode() % AVATARS.length)];
        TextView t = new TextView(c);
        t.setText(letter);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        int s = px(c, sizeDp);
        // Sized in pixels from the circle, so the letter keeps its proportion at any font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.42f);
        t.setBackground(oval(color));
        t.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return t;
    }

    // ---------- dates ----------

    /** The time of day, e.g. "3:07 PM", in English whatever the phone's language. */
    public static String clock(long millis) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(millis));
    }

    /** True when both times fall on the same calendar day in the phone's time zone. */
    public static boolean sameDay(long a, long b) {
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTimeInMillis(a);
        y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
                && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A day header: "Today", "Yesterday", "Mon, Mar 4" within this year, else "Mar 4, 2023".
     */
    public static String dayLabel(long millis) {
        Calendar now = Calendar.getInstance();
        if (sameDay(millis, now.getTimeInMillis())) return "Today";
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(millis, y.getTimeInMillis())) return "Yesterday";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String f = c.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "EEE, MMM d" : "MMM d, yyyy";
        return new SimpleDateFormat(f, Locale.US).format(new Date(millis));
    }

    // ---------- addresses ----------

    /**
     * True for a number: after dropping spaces, dashes and parentheses, an optional '+' and at
     * least five digits. Short codes such as "16216" count; names such as "bKash" do not.
     */
    public static boolean isPhone(String address) {
        if (address == null) return false;
        return address.replaceAll("[\\s()-]", "").matches("\\+?\\d{5,}");
    }

    /** Whether a reply can be sent: only numbers can; alphanumeric sender names cannot. */
    public static boolean canReply(String address) {
        return isPhone(address);
    }

    /**
     * The brand colour of a mobile-money sender (bKash, Nagad, Rocket or its "16216" code, Upay),
     * matched case-insensitively, or 0 for anyone else.
     */
    public static int brand(String address) {
        if (address == null) return 0;
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (a.contains("bkash")) return 0xFFE2136E;
        if (a.contains("nagad")) return 0xFFEC1C24;
        if (a.equals("16216") || a.contains("rocket")) return 0xFF8C3494;
        if (a.contains("upay")) return 0xFF0E4DA4;
        return 0;
    }
}
