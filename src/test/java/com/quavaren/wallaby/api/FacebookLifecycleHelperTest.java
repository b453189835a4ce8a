/*
 * Saves a live user token into the Facebook SDK's shared-preferences cache and starts the main
 * activity. It checks that the cached token reopens the active session under the app's default
 * Facebook app id. It then taps Share, picks the first picker entry and expects a showing feed
 * WebDialog. Each step idles the main looper so the work posted by the step before it has run.
 */
package com.quavaren.wallaby.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.wallaby.FacebookTestSupport;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookLifecycleHelperTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before every test so each one starts from the same Facebook state.
        FacebookTestSupport.reset();
    }

    @Test
    public void cachedTokenOpensSessionAndFacebookShareShowsFeedDialog() {
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "user-token-1");
        // An expiry one hour (3,600,000 ms) past now keeps the cached token valid when the session
        // loads it.
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
        // Saved before the activity exists, since the session is opened from this cache during
        // startup.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);

        // No ad session or station here: they start with the autostart setting, on by default.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("autostart", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper during startup before the session is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Session session = Session.getActiveSession();
        // The state string is the failure message, so a session stuck short of opened shows where
        // it stopped.
        assertTrue(session.getState().toString(), session.isOpened());
        assertEquals("user-token-1", session.getAccessToken());
        assertEquals(activity.getString(R.string.default_facebook_app_id), session.getApplicationId());
        assertTrue(FacebookLifecycleHelper.isUserAccessToken());

        activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListDialogFragment picker = (ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("list");
        // Item 0 is the Facebook entry. With the session already open it goes to the feed dialog
        // instead of login.
        shadowOf((AlertDialog) picker.getDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog feed = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(feed), feed instanceof WebDialog && feed.isShowing());
    }
}
