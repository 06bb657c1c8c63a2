/*
 * Shows one SMS conversation as a scrolling list of day headers and message bubbles, with a
 * composer at the bottom and menus for copying, deleting, resending and viewing payment details.
 * The thread id and address come from the launching intent. load() reads the messages on a worker
 * thread, builds the header-and-message list and fills payCache, then swaps the result into items
 * on the UI thread for the Adapter to draw. A ContentObserver on the SMS provider triggers the
 * same load() after changes, and onResume reloads too. The composer is rebuilt whenever the app
 * gains or loses the default-SMS role.
 */
package com.jalralix.smsreader;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** A single conversation: message bubbles, payment status chips, and a send
 *  button that animates in once you start typing. */
public class ThreadActivity extends Base {

    /**
     * Read from the "thread" extra, with -1 when absent; any value of 0 or less counts as unknown
     * and is resolved from the address both in onCreate and again in load(), whose worker thread
     * may write it.
     */
    private long threadId;
    private String address, name;

    /**
     * Replaced only as a whole on the UI thread, so the adapter never sees a half-built list.
     */
    private final List<Object> items = new ArrayList<>();   // String (date header) or SmsRepo.Msg
    private ListView list;
    private Adapter adapter;
    /**
     * First adapter position that getView animates; Integer.MAX_VALUE means no row animates.
     */
    private int animateFrom = Integer.MAX_VALUE;
    /**
     * Size of the previous list; -1 until the first load completes, so the opening load animates
     * nothing.
     */
    private int lastCount = -1;
    private LinearLayout root;
    private View composerView;
    private EditText input;
    private FrameLayout sendBtn;
    private TextView counter;
    /**
     * Default-SMS status at the time the current composer was built, compared in onResume to
     * decide whether to rebuild it.
     */
    private boolean composerDefault;
    /**
     * Widest a bubble may grow, set to 78% of the screen width; on a 1080 px wide screen that is
     * 842 px.
     */
    private int maxBubble;

    private ContentObserver observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so the observer can cancel a pending reload before posting it again.
     */
    private final Runnable reload = new Runnable() { @Override public void run() { load(); } };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        threadId = getIntent().getLongExtra("thread", -1);
        address = getIntent().getStringExtra("address");
        // A SEND or SENDTO intent from another app names the number in its data instead.
        if (address == null) address = SmsRepo.recipient(getIntent().getData());
        if (address == null) address = "";
        // With no thread id but a known address, the thread is looked up by address; if that still
        // yields 0 or less, load() retries later.
        if (threadId <= 0 && !address.isEmpty()) threadId = SmsRepo.threadFor(this, address);
        name = SmsRepo.name(this, address);
        // The float product is cut to an int, so 1080 × 0.78 = 842.4 becomes 842.
        maxBubble = (int)(getResources().getDisplayMetrics().widthPixels * 0.78f);

        LinearLayout root = UI.col(this);

        LinearLayout who = UI.row(this);
        who.addView(UI.avatar(this, name, address, 36));
        LinearLayout heading = UI.col(this);
        TextView title = UI.headline(this, name, 18, UI.ON);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(title);
        // The subtitle reads "Payment sender" when the address has a brand or matches a configured
        // payment sender. Otherwise it shows the raw address, and only when the name differs from
        // it, so a sender with no contact name gets no second line.
        String sub = UI.brand(address) != 0
                || SmsParser.methodFor(address, new Prefs(this).senders()) != null
                ? "Payment sender" : name.equals(address) ? null : address;
        if (sub != null) heading.addView(UI.text(this, sub, 13, UI.ON_VAR, false));
        // Weight 1 lets the name column take the width left over beside the avatar, so a long name
        // ellipsizes instead of pushing the buttons off the bar.
        who.addView(heading, UI.lpm(0, WRAP_CONTENT, dp(12), 0, 0, 0));
        ((LinearLayout.LayoutParams) heading.getLayoutParams()).weight = 1;
        who.setLayoutParams(UI.lp(0, WRAP_CONTENT, 1));

        final ImageView more = UI.iconButton(this, R.drawable.ic_more, UI.ON_VAR, null);
        more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { overflow(more); }
        });
        // The call button is added only for phone-number addresses; other senders get just the
        // overflow button.
        LinearLayout bar = UI.isPhone(address) ? topBar(null, who,
                UI.iconButton(this, R.drawable.ic_call, UI.ON_VAR,
                        new View.OnClickListener() {
            @Override public void onClick(View v) { call(); }
        }), more) : topBar(null, who, more);
        root.addView(bar, UI.lp(MATCH_PARENT, WRAP_CONTENT));

        this.list = new ListView(this);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Stacking from the bottom keeps the newest message next to the composer.
        // TRANSCRIPT_MODE_NORMAL scrolls to new items only when the list is already showing its
        // end.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setClipToPadding(false);
        list.setPadding(dp(12), dp(4), dp(12), dp(8));
        list.setVerticalScrollBarEnabled(false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        root.addView(list, UI.lp(MATCH_PARENT, 0, 1));

        this.root = root;
        // Recorded before composer() runs so onResume can tell whether the role changed while the
        // screen was away.
        composerDefault = SmsDeliverReceiver.isDefault(this);
        composerView = composer();
        root.addView(composerView, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);

        // Debounces provider changes: each change cancels any queued reload and schedules a new
        // one 200 ms later, so a burst of writes leads to a single load().
        observer = new ContentObserver(handler) {
            @Override public void onChange(boolean self) {
                handler.removeCallbacks(reload);
                handler.postDelayed(reload, 200);
            }
        };
        // Registered with descendants included, so changes to individual message URIs also fire.
        // If registration throws, the screen still works but only refreshes on resume or after its
        // own actions.
        try { getContentResolver().registerContentObserver(SmsRepo.SMS, true, observer); }
        catch (Exception ignored) { }
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuild the composer if the default-SMS status changed.
        boolean def = SmsDeliverReceiver.isDefault(this);
        // The root check guards against onResume running without a built layout; the old composer
        // view is swapped for a new one in the same place at the bottom.
        if (def != composerDefault && root != null) {
            composerDefault = def;
            root.removeView(composerView);
            composerView = composer();
            root.addView(composerView, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        }
        // Reloading on every resume also picks up changes made while the activity was stopped.
        load();
        // Opening the conversation marks it read — only as the default SMS app.
        if (threadId > 0 && SmsDeliverReceiver.isDefault(this))
            SmsRepo.markRead(this, threadId);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            try { getContentResolver().unregisterContentObserver(observer); } catch (Exception ignored) { }
        }
    }

    private void load() {
        new Thread(new Runnable() {
            @Override public void run() {
                // Retried here because the thread may only exist after the first message is sent
                // from this screen.
                if (threadId <= 0 && !address.isEmpty())
                    threadId = SmsRepo.threadFor(ThreadActivity.this, address);
                List<SmsRepo.Msg> msgs = threadId > 0
                        ? SmsRepo.messages(ThreadActivity.this, threadId) : new ArrayList<SmsRepo.Msg>();
                final List<Object> out = new ArrayList<>();
                long prev = 0;
                for (SmsRepo.Msg m : msgs) {
                    // A header goes in before the first message and before any message whose date
                    // falls on a different day from the one before it. For messages on Monday,
                    // Monday and Tuesday the list becomes [Mon, m1, m2, Tue, m3].
                    if (prev == 0 || !UI.sameDay(prev, m.date)) out.add(UI.dayLabel(m.date));
                    out.add(m);
                    prev = m.date;
                    // Payment status shown on incoming bubbles; settled or empty entries are not re-checked.
                    if (m.type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                        String known = payCache.get(m.id);
                        // containsKey tells a never-checked message from one whose stored status
                        // is null. Null, "sent" and "exists" stay cached, while any other value,
                        // such as "pending" or "error", is fetched again on every load.
                        boolean refresh = !payCache.containsKey(m.id)
                                || !(known == null || Store.SENT.equals(known) || Store.EXISTS.equals(known));
                        if (refresh) payCache.put(m.id,
                                SmsRepo.paymentStatus(ThreadActivity.this, m.address, m.body));
                    }
                }
                // items, lastCount, animateFrom and the adapter are touched only here on the UI
                // thread; the worker thread only builds out.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Animate only what actually arrives, not the whole thread.
                        if (lastCount >= 0 && out.size() > lastCount)
                            animateFrom = lastCount;
                        // With 10 rows shown and 12 loaded, animateFrom becomes 10, so only
                        // positions 10 and 11 play the bubble-in animation.
                        lastCount = out.size();
                        items.clear();
                        items.addAll(out);
                        adapter.notifyDataSetChanged();
                        // Opening the conversation reads it — default app only.
                        if (SmsDeliverReceiver.isDefault(ThreadActivity.this) && threadId > 0)
                            SmsRepo.markRead(ThreadActivity.this, threadId);
                    }
                });
            }
        }).start();
    }

    // ---- composer ----

    private View composer() {
        // Builds one of three composers: a notice when the address cannot take replies, a prompt
        // to become the default SMS app, or the full input row. Only the last assigns input,
        // sendBtn and counter.
        boolean def = SmsDeliverReceiver.isDefault(this);
        if (!UI.canReply(address)) {
            TextView t = UI.text(this,
                    "You can't reply to this sender", 13.5f, UI.ON_VAR, false);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(16), dp(14), dp(16), dp(18));
            return t;
        }
        // Without the default role, sending is replaced by a card whose button opens onboarding;
        // onResume swaps in the real composer once the role is granted.
        if (!def) {
            LinearLayout card = UI.row(this);
            card.setBackground(UI.round(UI.SURFACE_HI, dp(24)));
            card.setPadding(dp(18), dp(10), dp(8), dp(10));
            card.addView(UI.text(this, "Set as default SMS app to send messages",
                    14, UI.ON, false), UI.lp(0, WRAP_CONTENT, 1));
            TextView b = UI.text(this, "Set default", 14, UI.ON_PRIMARY, true);
            b.setBackground(UI.ripple(UI.round(UI.PRIMARY, dp(20)), dp(20)));
            b.setPadding(dp(16), dp(9), dp(16), dp(9));
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { go(OnboardingActivity.class); }
            });
            card.addView(b);
            FrameLayout wrap = new FrameLayout(this);
            wrap.setPadding(dp(12), dp(6), dp(12), dp(12));
            wrap.addView(card);
            return wrap;
        }

        // Bottom gravity keeps the round send button level with the last line as the input grows
        // to its five-line limit.
        LinearLayout row = UI.row(this);
        row.setPadding(dp(10), dp(6), dp(10), dp(10));
        row.setGravity(Gravity.BOTTOM);

        LinearLayout pill = UI.row(this);
        pill.setBackground(UI.round(UI.SURFACE_HI, dp(28)));
        pill.setPadding(dp(4), 0, dp(16), 0);
        final ImageView emo = UI.iconButton(this, R.drawable.ic_emoji, UI.ON_VAR, null);
        pill.addView(emo);
        input = new EditText(this);
        input.setHint("Text message");
        input.setTypeface(UI.regular());
        input.setTextSize(16);
        input.setTextColor(UI.ON);
        input.setHintTextColor(UI.ON_VAR);
        input.setBackground(null);
        // The multi-line flag lets Enter insert a newline instead of finishing the field, and
        // cap-sentences capitalises the first letter.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(5);
        input.setPadding(dp(4), dp(14), 0, dp(14));
        pill.addView(input, UI.lp(0, WRAP_CONTENT, 1));
        emo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                input.requestFocus();
                InputMethodManager im = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // The emoji button only focuses the input and asks for the soft keyboard; any
                // emoji come from the keyboard itself.
                if (im != null) im.showSoftInput(input, 0);
            }
        });
        // Hidden until the text passes 100 characters; see the part counter in afterTextChanged.
        counter = UI.text(this, "", 11.5f, UI.ON_VAR, false);
        counter.setVisibility(View.GONE);
        pill.addView(counter, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, dp(6), 0, 0, 0));
        row.addView(pill, UI.lp(0, WRAP_CONTENT, 1));

        // An optional "body" extra pre-fills the draft; it is applied only after the text watcher
        // is attached.
        String pre = getIntent().getStringExtra("body");

        sendBtn = new FrameLayout(this);
        sendBtn.setBackground(UI.ripple(UI.oval(UI.PRIMARY), dp(26)));
        sendBtn.addView(UI.icon(this, R.drawable.ic_send2, UI.ON_PRIMARY, 22),
                flp(dp(22), dp(22), Gravity.CENTER));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { send(); }
        });
        row.addView(sendBtn, UI.lpm(dp(52), dp(52), dp(8), 0, 0, 0));
        // Starts at zero scale and gone, so the first non-blank text runs the full pop-in
        // animation from nothing.
        sendBtn.setScaleX(0); sendBtn.setScaleY(0);
        sendBtn.setVisibility(View.GONE);

        // The send button pops in once there's something to send; the counter
        // shows how many SMS parts a long message costs.
        input.addTextChangedListener(new TextWatcher() {
            // Remembers whether the button is showing, so the animations run only when the text
            // switches between blank and non-blank, not on every keystroke.
            boolean shown;
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable e) {
                // Whitespace alone does not count as sendable, which matches the trim in send().
                boolean has = e.toString().trim().length() > 0;
                if (has != shown) {
                    shown = has;
                    if (has) {
                        sendBtn.setVisibility(View.VISIBLE);
                        sendBtn.animate().scaleX(1).scaleY(1).rotation(0)
                                .setDuration(220).setInterpolator(Base.EMPHASIZED).start();
                    } else {
                        sendBtn.animate().scaleX(0).scaleY(0).setDuration(160)
                                .withEndAction(new Runnable() {
                            @Override public void run() { sendBtn.setVisibility(View.GONE); }
                        }).start();
                    }
                }
                int len = e.length();
                // Any character above 127 switches the whole count to 70 per single SMS and 67 per
                // part; otherwise the limits are 160 and 153.
                if (len > 100) {
                    boolean uni = false;
                    for (int i = 0; i < len; i++) if (e.charAt(i) > 127) { uni = true; break; }
                    int per = uni ? 70 : 160, multi = uni ? 67 : 153;
                    // The part count is rounded up. For 200 plain characters: parts = (200 + 152)
                    // / 153 = 2 and left = 2 × 153 − 200 = 106, shown as "106 / 2". At 150 plain
                    // characters it shows "10 / 1". For 120 characters that include one non-ASCII
                    // character: parts = 2 and left = 134 − 120 = 14.
                    int parts = len <= per ? 1 : (len + multi - 1) / multi;
                    int left = (len <= per ? per : parts * multi) - len;
                    counter.setText(left + " / " + parts);
                    counter.setVisibility(View.VISIBLE);
                } else counter.setVisibility(View.GONE);
            }
        });
        // Set after the watcher is attached, so the pre-filled draft shows the send button and the
        // counter straight away.
        if (pre != null) input.setText(pre);
        return row;
    }

    private void send() {
        // Trimmed again here, so a body of only spaces sends nothing.
        String body = input.getText().toString().trim();
        if (body.isEmpty()) return;
        // A short tilt-and-nudge of the button as feedback; the end action puts rotation and
        // offset back so the next pop-in starts from the rest position.
        sendBtn.animate().rotation(-30).translationX(dp(6)).setDuration(120)
                .withEndAction(new Runnable() {
            @Override public void run() { sendBtn.setRotation(0); sendBtn.setTranslationX(0); }
        }).start();
        try {
            SmsRepo.send(this, address, body);
            // Clearing the input makes the watcher shrink the send button away. The draft is
            // cleared only when SmsRepo.send returned without throwing, so a failed send keeps the
            // text for another try.
            input.setText("");
            load();
        } catch (Exception e) { toast("Couldn't send: " + e.getMessage()); }
    }

    // ---- actions ----

    private void resend(SmsRepo.Msg m) {
        // The failed copy is deleted before sending again, so the thread shows only the new
        // attempt. If the new send throws, the old message stays deleted and a toast reports the
        // error.
        SmsRepo.deleteMessage(this, m.id);
        try { SmsRepo.send(this, address, m.body); } catch (Exception e) {
            toast("Couldn't send: " + e.getMessage());
        }
        load();
    }

    private void call() {
        // ACTION_DIAL only opens the dialer with the number filled in. A missing dialer or any
        // other failure is ignored silently.
        try { startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + address))); } catch (Exception ignored) { }
    }

    private void overflow(View anchor) {
        // name equals address when no contact name was found, so "Add contact" is offered only for
        // unknown phone numbers.
        boolean known = !name.equals(address);
        final List<Integer> ic = new ArrayList<>();
        final List<String> lb = new ArrayList<>();
        // Menu entries are conditional, so ids maps each shown position to a fixed action. For a
        // saved contact who is not a payment sender the menu is [Copy number, Delete
        // conversation], and pick 1 resolves to action 3.
        final List<Integer> ids = new ArrayList<>();
        ic.add(R.drawable.ic_copy);          lb.add("Copy number");    ids.add(0);
        if (UI.isPhone(address) && !known) { ic.add(R.drawable.ic_contacts); lb.add("Add contact"); ids.add(1); }
        if (UI.brand(address) != 0
                || SmsParser.methodFor(address, new Prefs(this).senders()) != null) {
            ic.add(R.drawable.ic_upload); lb.add("SMS Reader"); ids.add(2);
        }
        ic.add(R.drawable.ic_delete);        lb.add("Delete conversation"); ids.add(3);
        int[] icons = new int[ic.size()];
        for (int i = 0; i < icons.length; i++) icons[i] = ic.get(i);
        menu(anchor, icons, lb.toArray(new String[0]), new Pick() {
            @Override public void on(int which) {
                int id = ids.get(which);
                // Id 1 opens the contacts insert screen with the phone pre-filled. Id 2 opens the
                // reader screen, and every other id deletes the thread.
                if (id == 0) copy("number", address);
                else if (id == 1) {
                    try {
                        Intent i = new Intent(
                                Intent.ACTION_INSERT,
                                ContactsContract.Contacts.CONTENT_URI);
                        i.putExtra(ContactsContract.Intents.Insert.PHONE, address);
                        startActivity(i);
                    } catch (Exception ignored) { }
                } else if (id == 2) go(ReaderActivity.class);
                else deleteThread();
            }
        });
    }

    private void deleteThread() {
        // Deleting needs the default role, so without it the user only gets a toast and no confirm
        // dialog.
        if (!SmsDeliverReceiver.isDefault(this)) {
            toast("Set Ledgerly as your default SMS app first"); return;
        }
        confirm("Delete this conversation?",
                "All messages in this conversation will be permanently deleted.",
                "Delete", new Runnable() {
            @Override public void run() {
                // Runs only after the user confirms; the activity then closes because the thread
                // no longer exists.
                SmsRepo.deleteThread(ThreadActivity.this, threadId);
                finish();
            }
        });
    }

    private void bubbleActions(final SmsRepo.Msg m) {
        // Only incoming messages can have a payment status. A cached null gives the same result as
        // a message never checked, and both hide "Payment details".
        final String pay = m.type == Telephony.Sms.MESSAGE_TYPE_INBOX ? payCache.get(m.id) : null;
        final List<Integer> ic = new ArrayList<>();
        final List<String> lb = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        // Resend is listed first, and only for messages whose type is FAILED.
        if (m.type == Telephony.Sms.MESSAGE_TYPE_FAILED) {
            ic.add(R.drawable.ic_refresh); lb.add("Resend"); ids.add(3);
        }
        ic.add(R.drawable.ic_copy);   lb.add("Copy text");   ids.add(0);
        if (pay != null) { ic.add(R.drawable.ic_receipt); lb.add("Payment details"); ids.add(2); }
        // Deleting a message is a write to the SMS database — default app only.
        ic.add(R.drawable.ic_delete); lb.add("Delete message"); ids.add(1);
        int[] icons = new int[ic.size()];
        for (int i = 0; i < icons.length; i++) icons[i] = ic.get(i);
        // As in overflow(), ids turns the picked position into an action: 0 copies, 1 deletes, 2
        // shows payment details, and 3 resends.
        sheet(null, null, icons, lb.toArray(new String[0]), new Pick() {
            @Override public void on(int which) {
                int id = ids.get(which);
                if (id == 0) copy("sms", m.body);
                else if (id == 1) {
                    // Delete is always listed, but the default-role check happens when it is
                    // picked, which shows a toast instead of writing.
                    if (!SmsDeliverReceiver.isDefault(ThreadActivity.this)) {
                        toast("Set Ledgerly as your default SMS app first");
                        return;
                    }
                    SmsRepo.deleteMessage(ThreadActivity.this, m.id);
                    load();
                } else if (id == 2) payDetails(m, pay);
                else resend(m);
            }
        });
    }

    private void payDetails(final SmsRepo.Msg m, String status) {
        // The message is parsed again on demand instead of reusing the cached status. Parsing
        // happens only when the sender matches a configured method.
        SmsParser.Result r = null;
        try {
            String method = SmsParser.methodFor(m.address, new Prefs(this).senders());
            if (method != null) r = SmsParser.parse(method, m.body);
        } catch (Exception ignored) { }
        // An unknown sender, a parse that throws, or a parse that returns null all leave the sheet
        // unshown, so tapping does nothing.
        if (r == null) return;
        final String trx = r.trxId;
        // The title combines amount and method. The body always lists the TrxID, adds "From" only
        // when a sender number was parsed, and ends with the server status label.
        sheet("৳" + r.amount + " · " + r.method,
                "TrxID: " + r.trxId
                        + (r.senderNumber != null && !r.senderNumber.isEmpty() ? "\nFrom: " + r.senderNumber : "")
                        + "\nServer: " + statusLabel(status),
                new int[] { R.drawable.ic_copy, R.drawable.ic_upload },
                new String[] { "Copy TrxID", "Open SMS Reader" }, new Pick() {
            @Override public void on(int which) {
                if (which == 0) copy("trx", trx);
                else go(ReaderActivity.class);
            }
        });
    }

    /**
     * Turns a cached payment status into chip and sheet text. Any value not listed, including null
     * and "unseen", reads "Not captured by Reader".
     */
    static String statusLabel(String status) {
        if (Store.SENT.equals(status)) return "Sent to server";
        if (Store.EXISTS.equals(status)) return "Already on server";
        if (Store.PENDING.equals(status)) return "Waiting to upload";
        if (Store.ERROR.equals(status)) return "Upload failed · will retry";
        return "Not captured by Reader";
    }

    // ---- list adapter ----

    private final Map<Long, String> payCache =
            Collections.synchronizedMap(new HashMap<Long, String>());
    // Timestamp lines stay collapsed until their row is tapped.
    private final Set<Long> expanded = new HashSet<>();

    /**
     * Draws items as two row kinds, centred day headers and message cells. A message cell stacks
     * the bubble, an optional payment chip and an optional meta line.
     */
    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) {
            Object o = items.get(i);
            // Headers have no message id, so they get negative ids from their position: index 0
            // gives -1 and index 3 gives -4.
            return o instanceof SmsRepo.Msg ? ((SmsRepo.Msg) o).id : -i - 1;
        }
        /**
         * Stable ids let the ListView keep scroll position across notifyDataSetChanged when the
         * list is replaced.
         */
        @Override public boolean hasStableIds() { return true; }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Keeps recycling within each kind, so a header view is never handed to a message row, and
         * the instanceof checks in getView hold.
         */
        @Override public int getItemViewType(int i) { return items.get(i) instanceof String ? 0 : 1; }
        /**
         * Rows are not selectable as list items; taps and long presses are handled by the bubble
         * and chip views themselves.
         */
        @Override public boolean isEnabled(int i) { return false; }
        /** No row is enabled, so the list never selects one or asks a stale position's id. */
        @Override public boolean areAllItemsEnabled() { return false; }

        private SmsRepo.Msg msgAt(int i) {
            // Returns null for out-of-range positions and for headers, so a message after a day
            // header never joins a group across it.
            return i >= 0 && i < items.size() && items.get(i) instanceof SmsRepo.Msg
                    ? (SmsRepo.Msg) items.get(i) : null;
        }
        /**
         * Everything that is not an inbox message counts as the user's own, including failed,
         * queued and outbox.
         */
        private boolean out(SmsRepo.Msg m) { return m.type != Telephony.Sms.MESSAGE_TYPE_INBOX; }
        private boolean grouped(SmsRepo.Msg a, SmsRepo.Msg b) {
            // Two messages group when they go the same direction and are less than 180,000 ms,
            // that is three minutes, apart. Null on either side never groups.
            return a != null && b != null && out(a) == out(b) && Math.abs(a.date - b.date) < 180_000L;
        }

        @Override public View getView(final int pos, View cv, ViewGroup parent) {
            Object o = items.get(pos);
            if (o instanceof String) {
                // Recycled header views are reused; new ones are created only when the convert
                // view is not a TextView.
                TextView h = cv instanceof TextView ? (TextView) cv
                        : UI.text(ThreadActivity.this, "", 12, UI.ON_VAR, true);
                h.setGravity(Gravity.CENTER);
                h.setPadding(0, dp(18), 0, dp(10));
                h.setText((String) o);
                return h;
            }
            final SmsRepo.Msg m = (SmsRepo.Msg) o;
            LinearLayout cell = cv instanceof LinearLayout ? (LinearLayout) cv : UI.col(ThreadActivity.this);
            // A recycled cell is emptied and rebuilt from scratch, because the chip and meta line
            // vary from message to message.
            cell.removeAllViews();

            final boolean mine = out(m);
            SmsRepo.Msg prev = msgAt(pos - 1), next = msgAt(pos + 1);
            // gPrev tightens the top of the bubble and gNext the bottom; both also tighten the
            // cell padding so a group sits close together.
            boolean gPrev = grouped(prev, m), gNext = grouped(m, next);

            cell.setGravity(mine ? Gravity.END : Gravity.START);
            // The 48 dp inset on the opposite side keeps outgoing bubbles on the right and
            // incoming on the left, never spanning the full width.
            cell.setPadding(mine ? dp(48) : 0, gPrev ? dp(1) : dp(6), mine ? 0 : dp(48), gNext ? dp(1) : dp(2));

            TextView bub = UI.text(ThreadActivity.this, m.body, 15.5f,
                    mine ? UI.ON_BUBBLE_OUT : UI.ON, false);
            bub.setMaxWidth(maxBubble);
            bub.setLineSpacing(dp(2), 1);
            bub.setPadding(dp(16), dp(11), dp(16), dp(11));
            bub.setAutoLinkMask(Linkify.ALL);
            bub.setLinkTextColor(mine ? UI.ON_BUBBLE_OUT : UI.PRIMARY);

            float big = dp(20), small = dp(5);
            // Radii run top-left, top-right, bottom-right, bottom-left as x,y pairs. Only the
            // corners on the sender's side shrink to 5 dp where a bubble joins its neighbour. An
            // outgoing bubble in the middle of a group has small top-right and bottom-right
            // corners, and all others stay at 20 dp.
            float tl = mine || !gPrev ? big : small, bl = mine || !gNext ? big : small;
            float tr = mine && gPrev ? small : big, br = mine && gNext ? small : big;
            GradientDrawable bg = new GradientDrawable();
            int fill = mine ? UI.BUBBLE_OUT : UI.BUBBLE_IN;
            // A failed send is filled with the error colour in either direction.
            if (m.type == Telephony.Sms.MESSAGE_TYPE_FAILED) fill = UI.ERR_C;
            bg.setColor(fill);
            bg.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
            bub.setBackground(UI.ripple(bg, big));
            // Messages still in the outbox or queue are drawn at 70% opacity until their type
            // changes.
            bub.setAlpha(m.type == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                    || m.type == Telephony.Sms.MESSAGE_TYPE_QUEUED ? 0.7f : 1f);
            bub.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { bubbleActions(m); return true; }
            });
            bub.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tap on a failed send opens its actions; otherwise the timestamp unfolds.
                    if (m.type == Telephony.Sms.MESSAGE_TYPE_FAILED) bubbleActions(m);
                    else {
                        // Tapping toggles the id in expanded. remove returns false when the id was
                        // absent, in which case it is added. The redraw then shows or hides the
                        // timestamp.
                        if (!expanded.remove(m.id)) expanded.add(m.id);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            cell.addView(bub, UI.lp(WRAP_CONTENT, WRAP_CONTENT));

            // Payment status chip under incoming bubbles.
            String pay = mine ? null : payCache.get(m.id);
            // A chip appears only for incoming messages whose cached status is non-null.
            if (pay != null) {
                boolean ok = Store.SENT.equals(pay) || Store.EXISTS.equals(pay);
                boolean err = Store.ERROR.equals(pay), unseen = "unseen".equals(pay);
                LinearLayout chip = UI.row(ThreadActivity.this);
                chip.setPadding(dp(8), dp(4), dp(12), dp(4));
                // "sent" and "exists" show the OK style with a cloud icon. "error" and "unseen"
                // show the error style with an info icon. Any other status, such as "pending",
                // shows the warning style with a refresh icon.
                int fg = ok ? UI.OK : err || unseen ? UI.ERR : UI.WARN;
                chip.setBackground(UI.round(ok ? UI.OK_C : err || unseen ? UI.ERR_C : UI.SURFACE_HI, dp(12)));
                chip.addView(UI.icon(ThreadActivity.this,
                        ok ? R.drawable.ic_cloud : err || unseen ? R.drawable.ic_info : R.drawable.ic_refresh,
                        fg, 15));
                TextView ct = UI.text(ThreadActivity.this, statusLabel(pay), 12, fg, true);
                chip.addView(ct, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, dp(6), 0, 0, 0));
                chip.setOnClickListener(new View.OnClickListener() {
                    // The status is read again at tap time, so the sheet reflects any update made
                    // by a later load.
                    @Override public void onClick(View v) { payDetails(m, payCache.get(m.id)); }
                });
                cell.addView(chip, UI.lpm(WRAP_CONTENT, WRAP_CONTENT, dp(4), dp(4), 0, dp(2)));
            }

            // The timestamp folds away until you tap its row, except on failed
            // sends, where it doubles as the retry prompt.
            String meta = null; int metaColor = UI.ON_VAR;
            // A failed send always shows the retry prompt and queued or outbox messages always
            // show "Sending…". Other messages show the clock only as the last of their group or
            // when tapped open. Outgoing ones add "Delivered" when the status is complete, and
            // "Sent" otherwise.
            if (m.type == Telephony.Sms.MESSAGE_TYPE_FAILED) { meta = "Not sent · Tap to retry"; metaColor = UI.ERR; }
            else if (m.type == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                    || m.type == Telephony.Sms.MESSAGE_TYPE_QUEUED) meta = "Sending…";
            else if (!gNext || expanded.contains(m.id))
                meta = UI.clock(m.date) + (mine ? (m.status == Telephony.TextBasedSmsColumns.STATUS_COMPLETE
                        ? " · Delivered" : " · Sent") : "");
            if (meta != null) {
                TextView mt = UI.text(ThreadActivity.this, meta, 11.5f, metaColor, false);
                mt.setPadding(dp(6), dp(3), dp(6), dp(4));
                cell.addView(mt);
            }

            // Rows at or past animateFrom play the bubble-in animation. The pivot sits on the
            // cell's own edge, so outgoing bubbles grow from the right.
            if (pos >= animateFrom) {
                cell.setPivotX(mine ? cell.getWidth() : 0);
                cell.startAnimation(AnimationUtils
                        .loadAnimation(ThreadActivity.this, R.anim.bubble_in));
                // Reset after the layout pass that draws the last row, so every new row in it
                // animates (stacked from the bottom, the last row is drawn first) and scrolling
                // back over these rows later does not replay the animation.
                if (pos == items.size() - 1) list.post(new Runnable() {
                    @Override public void run() { animateFrom = Integer.MAX_VALUE; }
                });
            }
            return cell;
        }
    }
}
