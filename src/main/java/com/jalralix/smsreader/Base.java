/*
 * The activity base that every screen extends. It builds the pieces the screens share: setting
 * rows (plain, with a trailing label, or with a switch) grouped under a section label and shaped
 * into one rounded card, the top bar, the entrance animation, and the dialogs, bottom sheets,
 * popup menus, toasts and clipboard copies the screens show. Dialogs, sheets and menus are the
 * platform AlertDialog and PopupMenu, so the host's shadows can find and drive them. It also holds
 * the default-SMS role request that the reader and onboarding screens both start.
 */
package com.jalralix.smsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Shared building blocks for the app's screens. */
public abstract class Base extends Activity {

    /** The Material "emphasized" curve, for views that pop in or move between states. */
    public static final Interpolator EMPHASIZED = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /** The Material "emphasized decelerate" curve, for things arriving on screen. */
    public static final Interpolator EMPHASIZED_DECEL =
            new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);

    /**
     * The only request code onActivityResult reacts to; both the role request and the older
     * change-default intent use it.
     */
    protected static final int REQ_DEFAULT = 77;

    /** Called with the position of the picked sheet row or menu entry. */
    public interface Pick {
        /** @param which index into the labels that were shown */
        void on(int which);
    }

    /** Called with the text of a dialog's input field ("" when it has none). */
    public interface Input {
        /** @param value the field's text as typed, untrimmed */
        void on(String value);
    }

    /** A setting row whose subtitle, and trailing label if it has one, change later. */
    public static final class Item {
        /** The subtitle under the row's title. */
        private final TextView sub;
        /** The short label at the row's end; null for rows made by item(). */
        private final TextView trail;

        /** Wraps the row's subtitle and its optional trailing label. */
        private Item(TextView sub, TextView trail) {
            this.sub = sub;
            this.trail = trail;
        }

        /** Sets the subtitle; a negative state colours it as an error, any other is neutral. */
        public void state(String text, int s) {
            sub.setText(text);
            sub.setTextColor(s < 0 ? UI.ERR : UI.ON_VAR);
        }

        /**
         * Sets the trailing label: green when s is positive, neutral at 0, red when negative.
         * Does nothing on a row without one.
         */
        public void trail(String text, int s) {
            if (trail == null) return;
            trail.setText(text);
            trail.setTextColor(s > 0 ? UI.OK : (s < 0 ? UI.ERR : UI.ON_VAR));
        }
    }

    /**
     * Follows the system night mode with the platform theme, so dialogs, menus, switches and
     * fields match the palette, and paints the window and system bars in the page colour.
     */
    @Override
    protected void onCreate(Bundle state) {
        setTheme(UI.dark ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(state);
        getWindow().setBackgroundDrawable(new ColorDrawable(UI.BG));
        getWindow().setStatusBarColor(UI.BG);
        getWindow().setNavigationBarColor(UI.BG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !UI.dark) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Converts density-independent pixels to pixels, rounded. */
    protected int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** FrameLayout params with a gravity, e.g. to centre an icon in a circle. */
    protected FrameLayout.LayoutParams flp(int w, int h, int gravity) {
        return new FrameLayout.LayoutParams(w, h, gravity);
    }

    // ---------- setting rows ----------

    /**
     * Builds a row: the icon in a tinted circle, then the title over the given subtitle view,
     * which takes the free width. The caller adds anything that goes at the end.
     */
    private LinearLayout settingRow(int icon, String title, TextView sub) {
        LinearLayout r = UI.row(this);
        r.setMinimumHeight(dp(72));
        r.setPadding(dp(16), dp(12), dp(16), dp(12));
        FrameLayout ic = new FrameLayout(this);
        ic.setBackground(UI.oval(UI.PRIMARY_C));
        ic.addView(UI.icon(this, icon, UI.ON_PRIMARY_C, 22), flp(dp(22), dp(22), Gravity.CENTER));
        r.addView(ic, UI.lp(dp(40), dp(40)));
        LinearLayout mid = UI.col(this);
        mid.addView(UI.text(this, title, 16, UI.ON, false));
        mid.addView(sub, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, 0, dp(2), 0, 0));
        LinearLayout.LayoutParams p = UI.lpm(0, WRAP_CONTENT, dp(16), 0, dp(8), 0);
        p.weight = 1;
        r.addView(mid, p);
        return r;
    }

    /** The subtitle view of a setting row. */
    private TextView subtitle(String sub) {
        return UI.text(this, sub, 14, UI.ON_VAR, false);
    }

    /** Runs the action when the row is tapped; a null action leaves the tap without effect. */
    private void onTap(View row, final Runnable onClick) {
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (onClick != null) onClick.run(); }
        });
    }

    /** Adds a tappable row to the group and returns it for later subtitle updates. */
    protected Item item(LinearLayout group, int icon, String title, String sub,
                        Runnable onClick) {
        TextView s = subtitle(sub);
        LinearLayout r = settingRow(icon, title, s);
        onTap(r, onClick);
        group.addView(r, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        return new Item(s, null);
    }

    /** Adds a tappable row with a short trailing label, set later through Item.trail. */
    protected Item trailItem(LinearLayout group, int icon, String title, String sub,
                             Runnable onClick) {
        TextView s = subtitle(sub);
        LinearLayout r = settingRow(icon, title, s);
        TextView t = UI.text(this, "", 14, UI.ON_VAR, true);
        r.addView(t);
        onTap(r, onClick);
        group.addView(r, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        return new Item(s, t);
    }

    /**
     * Adds a row ending in a switch set to checked, and returns the switch. Tapping anywhere on
     * the row toggles it, so its change listener fires either way.
     */
    protected Switch switchItem(LinearLayout group, int icon, String title, String sub,
                                boolean checked) {
        LinearLayout r = settingRow(icon, title, subtitle(sub));
        final Switch sw = new Switch(this);
        sw.setChecked(checked);
        r.addView(sw);
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sw.toggle(); }
        });
        group.addView(r, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        return sw;
    }

    /** Adds a section label and an empty vertical group under it; returns the group. */
    protected LinearLayout group(LinearLayout body, String title) {
        sectionLabel(body, title);
        LinearLayout g = UI.col(this);
        body.addView(g, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        return g;
    }

    /**
     * Gives the group's rows their card backgrounds once they are all added: each row is a
     * separate tile 2dp apart, with large corners at the top of the first row and the bottom of
     * the last, so together they read as one rounded card. Each ripple is clipped to its tile.
     */
    protected void shape(LinearLayout group) {
        int n = group.getChildCount();
        float big = dp(24), small = dp(4);
        for (int i = 0; i < n; i++) {
            View r = group.getChildAt(i);
            float top = i == 0 ? big : small, bottom = i == n - 1 ? big : small;
            float[] radii = {top, top, top, top, bottom, bottom, bottom, bottom};
            GradientDrawable tile = new GradientDrawable();
            tile.setColor(UI.SURFACE_HI);
            tile.setCornerRadii(radii);
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xFFFFFFFF);
            mask.setCornerRadii(radii);
            RippleDrawable d = (RippleDrawable) UI.ripple(tile, 0);
            d.setDrawableByLayerId(android.R.id.mask, mask);
            r.setBackground(d);
            ViewGroup.LayoutParams p = r.getLayoutParams();
            if (i > 0 && p instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) p).topMargin = dp(2);
                r.setLayoutParams(p);
            }
        }
    }

    /** Adds a small bold label in the accent colour, heading the section below it. */
    protected void sectionLabel(LinearLayout body, String text) {
        TextView t = UI.text(this, text, 14, UI.PRIMARY, true);
        body.addView(t, UI.lpm(MATCH_PARENT, WRAP_CONTENT, dp(16), dp(24), dp(16), dp(8)));
    }

    /**
     * Entrance animation: every child starts transparent and 16dp low, then rises and fades in,
     * each one delayMs after the one before.
     */
    protected void stagger(ViewGroup body, int delayMs) {
        for (int i = 0; i < body.getChildCount(); i++) {
            View v = body.getChildAt(i);
            v.setAlpha(0f);
            v.setTranslationY(dp(16));
            v.animate().alpha(1f).translationY(0f).setStartDelay((long) i * delayMs)
                    .setDuration(450).setInterpolator(EMPHASIZED_DECEL).start();
        }
    }

    /**
     * A 64dp bar: a back button, the title view taking the free width, then the action views in
     * order. A null back listener makes the button close the screen.
     */
    protected LinearLayout topBar(View.OnClickListener back, View title, View... actions) {
        LinearLayout bar = UI.row(this);
        bar.setMinimumHeight(dp(64));
        bar.setPadding(dp(4), 0, dp(4), 0);
        bar.setBackgroundColor(UI.BG);
        View.OnClickListener b = back != null ? back : new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        };
        bar.addView(UI.iconButton(this, R.drawable.ic_back, UI.ON, b));
        LinearLayout.LayoutParams p = UI.lpm(0, WRAP_CONTENT, dp(4), 0, dp(4), 0);
        p.weight = 1;
        bar.addView(title, p);
        for (View a : actions) bar.addView(a);
        return bar;
    }

    // ---------- dialogs ----------

    /** The drawable of an icon resource, tinted with one colour. */
    private Drawable tinted(int res, int color) {
        Drawable d = getDrawable(res).mutate();
        d.setTint(color);
        return d;
    }

    /**
     * An alert with an icon, title and message. A text field is shown only when value or hint is
     * given: pre-filled with value, hinting hint, several lines tall when multiline. The positive
     * button passes the field's text ("" without a field) to input, if any; the negative button,
     * shown only when named, just closes.
     */
    protected void dialog(int icon, String title, String message, String value, String hint,
                          boolean multiline, String positive, String negative,
                          final Input input) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(tinted(icon, UI.PRIMARY));
        b.setTitle(title);
        b.setMessage(message);
        final EditText field = value != null || hint != null ? new EditText(this) : null;
        if (field != null) {
            field.setTypeface(UI.regular());
            if (multiline) {
                field.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                field.setMinLines(3);
                field.setGravity(Gravity.TOP | Gravity.START);
            } else {
                field.setSingleLine(true);
            }
            if (hint != null) field.setHint(hint);
            if (value != null) {
                field.setText(value);
                field.setSelection(field.getText().length());
            }
        }
        b.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                if (input != null) input.on(field == null ? "" : field.getText().toString());
            }
        });
        if (negative != null) b.setNegativeButton(negative, null);
        if (field != null) b.setView(field);
        b.show();
        // The field's frame is only laid out by show(); its padding keeps the field off the
        // dialog's edges.
        if (field != null && field.getParent() instanceof View) {
            ((View) field.getParent()).setPadding(dp(20), dp(8), dp(20), 0);
        }
    }

    /**
     * A bottom sheet: optional title and message over one tappable row per label, each with its
     * icon when icons is given. A tap closes the sheet, then passes the row's index to pick.
     */
    protected void sheet(String title, String message, int[] icons, String[] labels,
                         final Pick pick) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (title != null) b.setTitle(title);
        if (message != null) b.setMessage(message);
        LinearLayout rows = UI.col(this);
        rows.setPadding(0, dp(8), 0, dp(8));
        b.setView(rows);
        final AlertDialog d = b.create();
        for (int i = 0; i < labels.length; i++) {
            LinearLayout r = UI.row(this);
            r.setMinimumHeight(dp(56));
            r.setPadding(dp(24), 0, dp(24), 0);
            r.setBackground(UI.ripple(null, 0));
            if (icons != null && i < icons.length) {
                r.addView(UI.icon(this, icons[i], UI.ON_VAR, 24));
            }
            TextView t = UI.text(this, labels[i], 16, UI.ON, false);
            r.addView(t, UI.lpm(0, WRAP_CONTENT,
                    icons != null && i < icons.length ? dp(20) : 0, 0, 0, 0));
            ((LinearLayout.LayoutParams) t.getLayoutParams()).weight = 1;
            final int which = i;
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    d.dismiss();
                    if (pick != null) pick.on(which);
                }
            });
            rows.addView(r, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        }
        d.getWindow().setGravity(Gravity.BOTTOM);
        d.show();
    }

    /**
     * A popup menu on the anchor, one entry per label with its icon; the picked entry's index goes
     * to pick.
     */
    protected void menu(View anchor, int[] icons, String[] labels, final Pick pick) {
        PopupMenu pm = new PopupMenu(this, anchor);
        for (int i = 0; i < labels.length; i++) {
            MenuItem mi = pm.getMenu().add(Menu.NONE, i, i, labels[i]);
            if (icons != null && i < icons.length) mi.setIcon(tinted(icons[i], UI.ON_VAR));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) pm.setForceShowIcon(true);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem mi) {
                if (pick != null) pick.on(mi.getItemId());
                return true;
            }
        });
        pm.show();
    }

    /** Asks before a destructive step: the action button runs onConfirm, Cancel does nothing. */
    protected void confirm(String title, String message, String action,
                           final Runnable onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { onConfirm.run(); }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** A short toast. */
    protected void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Puts the text on the clipboard under the label and confirms with a toast. */
    protected void copy(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
        toast("Copied");
    }

    /** Opens another screen of the app. */
    protected void go(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    // ---------- default SMS app ----------

    /**
     * Asks the user to make this app the default SMS app; the answer arrives in onActivityResult
     * with REQ_DEFAULT.
     */
    protected void requestDefaultSms() {
        try {
            // From API 29 the SMS role is requested through RoleManager. When the role manager is
            // missing or the role is unavailable, the older change-default intent with this
            // package name is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = (RoleManager) getSystemService(ROLE_SERVICE);
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_SMS),
                            REQ_DEFAULT);
                    return;
                }
            }
            Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
            startActivityForResult(i, REQ_DEFAULT);
        } catch (Exception e) {
            // If neither request can be started, the default-apps settings are opened, and a
            // failure there is ignored.
            try { startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }
}
