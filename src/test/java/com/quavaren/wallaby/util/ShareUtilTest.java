/*
 * Drives the share picker of the main activity and checks what each of its five targets does.
 * Facebook without a session starts login, and Twitter starts the share activity with its
 * credentials. Email opens a chooser around an HTML send intent. Text message and browser start
 * their intent, or show an alert when no app can handle it. choose, alertShown and installHandler
 * read the picker, the alert fragment and the package manager through Robolectric shadows.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TwitterShareActivity;
import com.quavaren.wallaby.FacebookTestSupport;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private MainActivity _activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        FacebookTestSupport.reset();
        // No ad session or station here: they start with the autostart setting, on by default.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("autostart", false).commit();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps Share, checks the picker lists the five targets, and picks one. */
    private Intent choose(int index) {
        // Each call taps Share anew, so a test can pick twice with the picker rebuilt in between.
        _activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListDialogFragment picker = (ListDialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("list");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        // The indexes used below are 0 Facebook, 1 Twitter, 2 email, 3 text message and 4 browser.
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the next started intent, or gives null when the pick started nothing.
        return shadowOf(_activity).getNextStartedActivity();
    }

    private String alertShown() {
        AlertDialogFragment alert = (AlertDialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("alert");
        // Null when no fragment tagged "alert" is present, so a missing alert is told apart from a
        // wrong message.
        return alert == null ? null : shadowOf((AlertDialog) alert.getDialog()).getMessage().toString();
    }

    private void installHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.handler";
        info.activityInfo.name = "Handler";
        // Makes the shadow package manager resolve intents matching this one, so the app finds a
        // handler for it. The package and class names are arbitrary.
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void facebookWithoutOpenSessionStartsLogin() {
        // There is no cached token here, so Facebook has no open session and goes to
        // LoginActivity.
        Intent login = choose(0);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(Session.getActiveSession().getState().toString(), Session.getActiveSession().getState().name().startsWith("OPENING"));
    }

    @Test
    public void twitterStartsShareActivityWithCredentials() {
        Intent tweet = choose(1);
        assertEquals(TwitterShareActivity.class.getName(), tweet.getComponent().getClassName());
        // The message joins the station name, the app name and the site link.
        assertEquals("Wallaby Radio on Wallaby https://wallaby.example/", tweet.getStringExtra("message"));
        assertEquals("wallaby-consumer-key", tweet.getStringExtra("_consumerKey"));
        assertEquals("wallaby-consumer-secret", tweet.getStringExtra("_consumerSecret"));
        assertEquals("wallaby://twitter", tweet.getStringExtra("callbackUrl"));
    }

    @Test
    public void emailOpensChooserWithSubjectAndHtmlBody() {
        Intent chooser = choose(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/html", email.getType());
        assertEquals("Shared from Wallaby", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Checks that the text and the link appear somewhere in the body rather than matching its
        // markup exactly.
        assertTrue(body, body.contains("Listening to Wallaby Radio live") && body.contains("https://wallaby.example/"));
    }

    @Test
    public void textMessageAlertsWithoutSmsAppAndSendsWithOne() {
        // Without a handler no activity starts and the alert text is shown instead.
        assertNull(choose(3));
        assertEquals(_activity.getString(R.string.share_sms_not_available), alertShown());

        // Once a plain-text send handler exists, the same pick starts the send intent.
        installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        Intent sms = choose(3);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("Listening to Wallaby Radio live - https://wallaby.example/", sms.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browserAlertsWithoutBrowserAndOpensLinkWithOne() {
        assertNull(choose(4));
        assertEquals(_activity.getString(R.string.feature_web_link_no_activity), alertShown());

        // A handler for viewing the site link lets the browser pick start its view intent.
        installHandler(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://wallaby.example/")));
        Intent view = choose(4);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wallaby.example/", view.getDataString());
    }
}
