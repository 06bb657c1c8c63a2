/*
 * The start: runs the app in its host, Robolectric, since there is no phone here. It registers the
 * SMS and contacts provider stand-ins, grants the SMS permissions a user would, opens
 * ReaderActivity (or ThreadActivity when -Daddress is given, after putting an optional -Dsms text
 * into that sender's inbox), prints every text the screen shows and writes a PNG screenshot to
 * target/screen.png. Run: mvn -B -q test -Dtest=Start [-Daddress=bKash -Dsms="..."]
 */
package com.jalralix.smsreader.stub;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalralix.smsreader.ReaderActivity;
import com.jalralix.smsreader.ThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Opens one screen of the app in the host, prints its texts and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2100dp")
public class Start {

    /** Starts the screen the command line asks for and reports what it shows. */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmsProviderStub sms = SmsProviderStub.install();
        ContactsProviderStub contacts = ContactsProviderStub.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        String address = System.getProperty("address", "");
        Class<? extends Activity> screen = ReaderActivity.class;
        Intent intent = new Intent();
        if (!address.isEmpty()) {
            String text = System.getProperty("sms", "");
            if (!text.isEmpty()) {
                ContentValues v = new ContentValues();
                v.put("address", address);
                v.put("body", text);
                v.put("date", System.currentTimeMillis());
                v.put("read", 0);
                app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
            }
            screen = ThreadActivity.class;
            intent.putExtra("address", address);
        }
        intent.setClass(app, screen);
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets the worker threads hand back and the entry animations finish.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        View root = a.getWindow().getDecorView();
        print(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png (" + b.getWidth() + "x" + b.getHeight() + ")");
        sms.close();
        contacts.close();
    }

    /** Prints the text of every shown TextView under v, in layout order. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
