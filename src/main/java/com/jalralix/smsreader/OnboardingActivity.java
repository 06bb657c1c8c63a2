/*
 * A short screen, opened from a conversation's "Set default" card, that says why the reader
 * should be the default SMS app and asks for the role with one button. It closes itself as soon
 * as the role is held, after the request returns or on any later resume, so the conversation
 * underneath swaps in its real composer.
 */
package com.jalralix.smsreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Asks for the default SMS role. */
public class OnboardingActivity extends Base {

    /** Builds the bar, the explanation and the "Set as default" button. */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = UI.col(this);
        root.addView(topBar(null, UI.headline(this, "Default SMS app", 20, UI.ON)),
                UI.lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout body = UI.col(this);
        body.setPadding(dp(24), dp(24), dp(24), dp(24));
        body.addView(UI.icon(this, R.drawable.ic_shield, UI.PRIMARY, 48));
        body.addView(UI.headline(this, "Make SMS Reader your SMS app", 24, UI.ON),
                UI.lpm(MATCH_PARENT, WRAP_CONTENT, 0, dp(16), 0, 0));
        body.addView(UI.text(this, "As the default SMS app, every SMS is delivered straight to "
                + "SMS Reader, so payment messages reach your server even when the phone holds "
                + "back other apps. You can also read and reply to your messages here.\n\n"
                + "Picture messages (MMS) aren't supported.", 15, UI.ON_VAR, false),
                UI.lpm(MATCH_PARENT, WRAP_CONTENT, 0, dp(12), 0, 0));

        TextView set = UI.text(this, "Set as default", 15, UI.ON_PRIMARY, true);
        set.setGravity(Gravity.CENTER);
        set.setBackground(UI.ripple(UI.round(UI.PRIMARY, dp(24)), dp(24)));
        set.setPadding(dp(24), dp(14), dp(24), dp(14));
        set.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestDefaultSms(); }
        });
        body.addView(set, UI.lpm(MATCH_PARENT, WRAP_CONTENT, 0, dp(28), 0, 0));

        root.addView(body, UI.lp(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
    }

    /** Closes the screen once the role is held, including when granted from elsewhere. */
    @Override
    protected void onResume() {
        super.onResume();
        if (SmsDeliverReceiver.isDefault(this)) finish();
    }

    /** The result code is not trusted; the real default-SMS state decides whether to close. */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_DEFAULT && SmsDeliverReceiver.isDefault(this)) finish();
    }
}
