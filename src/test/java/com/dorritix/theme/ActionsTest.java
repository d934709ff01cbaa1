/*
 * Robolectric tests that drive StartActivity's actions: the apply button and its error dialogs,
 * the help tip, the overflow menu, and a rate prompt that depends on the time of the last apply.
 * Each test points the app at a MockWebServer through Launch.serve, starts the activity, clicks
 * views, and runs the main looper so that posted dialogs and started intents exist before it
 * asserts. Default shared preferences carry state from one start to the next within a test:
 * ISNOTAPPLIED, APPLIEDTIME, TOTAL_APPLIED and cache_response. The static
 * ThemeJsonFactory.PACKAGE_NAME is cleared before a start and then polled to learn that the list
 * has loaded.
 */
package com.dorritix.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.orange.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give the tests a fixed 411 × 891 dp screen, so layouts measure the same way on
 * every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActionsTest {

    /**
     * These are the default preferences of the Robolectric application, the store the app itself
     * reads, so tests can plant or check the values the app keeps.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Queues `times` identical responses carrying the served list, because a test that starts the
     * app several times needs a response for each start's request.
     */
    private static MockWebServer serveList(int times) throws Exception {
        MockResponse[] responses = new MockResponse[times];
        for (int i = 0; i < times; i++) responses[i] = new MockResponse().setBody(Launch.servedList());
        return Launch.serve(responses);
    }

    /** Starts the app and waits until the list has named the launcher. */
    private static StartActivity startLoaded() throws Exception {
        // Clearing the static first makes the wait below see this start's load, not a value left
        // by an earlier start in the same test.
        ThemeJsonFactory.PACKAGE_NAME = null;
        StartActivity activity = Launch.start();
        // waitFor idles the main looper and polls up to 500 times with 10 ms sleeps, which gives
        // the network callback time to post back from its own thread.
        Launch.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ThemeJsonFactory.PACKAGE_NAME != null;
            }
        });
        return activity;
    }

    /**
     * The result is null when no dialog has been shown yet, and the rate-prompt tests rely on
     * that.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Idling after the click lets the work that the button's listener posted to the main looper
     * run before the test checks the result.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the last apply the given seconds into the past (the app reads the wall clock). */
    private static void applySecondsAgo(int seconds) {
        // Subtracting keeps the stamp relative to the real clock: from a stamp t and seconds 61 it
        // stores t − 61000, so the next start sees 61 s since the apply; the 1000L makes the
        // product a long.
        prefs().edit().putLong("APPLIEDTIME", prefs().getLong("APPLIEDTIME", 0) - seconds * 1000L).commit();
    }

    /** Applies, lets the given seconds pass, and starts the app again. */
    private static StartActivity startSecondsAfterApply(int seconds) throws Exception {
        // The click stamps APPLIEDTIME, the stamp is moved back, and the second startLoaded is the
        // start at which the rate prompt is decided.
        startLoaded().findViewById(R.id.btn_theme_apply).performClick();
        applySecondsAgo(seconds);
        return startLoaded();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void applyHandsTheThemeToTheLauncherAndFinishes() throws Exception {
        serveList(1);
        StartActivity activity = startLoaded();
        activity.findViewById(R.id.btn_theme_apply).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.launcher.ApplyThemeActivity", intent.getComponent().getClassName());
        assertEquals("org.example.launcher", intent.getComponent().getPackageName());
        assertEquals("com.dorritix.theme.orange", intent.getStringExtra("package"));
        assertFalse(prefs().getBoolean("ISNOTAPPLIED", true));
        assertNotEquals(0, prefs().getLong("APPLIEDTIME", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyErrorsShowTheirDialogsAndRetryOrInstall() throws Exception {
        // Two 500 responses: one for the first load and one for the retry that the Error dialog's
        // positive button sends; the wait on the request count proves the retry reached the
        // server.
        final MockWebServer server = Launch.serve(new MockResponse().setResponseCode(500), new MockResponse().setResponseCode(500));
        StartActivity online = Launch.start();
        online.findViewById(R.id.btn_theme_apply).performClick();
        // Duration.ZERO runs the tasks that are already due without moving the clock, which is
        // enough for the dialog the click posted.
        idle(Duration.ZERO);
        assertEquals("Error", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Launch.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getRequestCount() == 2;
            }
        });

        // With Robolectric's networks cleared the app sees no connection, so the next apply shows
        // "No internet" instead of calling the server.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        StartActivity offline = Launch.start();
        offline.findViewById(R.id.btn_theme_apply).performClick();
        idle(Duration.ZERO);
        assertEquals("No internet", title(dialog()));
        // The list is planted in cache_response before the positive button is pressed, so the
        // retry reads the launcher from the cache; the PACKAGE_NAME assert shows that it did.
        prefs().edit().putString("cache_response", Launch.servedList()).commit();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("org.example.launcher", ThemeJsonFactory.PACKAGE_NAME);

        // While checkActivities is on, an intent that no installed activity resolves fails to
        // start, and the app answers with a toast and an ad-labelled dialog, and keeps the
        // activity open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        offline.findViewById(R.id.btn_theme_apply).performClick();
        idle(Duration.ZERO);
        assertEquals("Launcher not found", ShadowToast.getTextOfLatestToast());
        assertEquals("Launcher not found(Ad)", title(dialog()));
        assertFalse(offline.isFinishing());
        // Resolution checks are turned off again so that the market intent from the dialog's
        // positive button is recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.example.launcher", shadowOf(offline).getNextStartedActivity().getDataString());
        server.shutdown();
    }

    @Test
    public void helpShowsTheTip() throws Exception {
        serveList(1);
        StartActivity activity = Launch.start();
        activity.findViewById(R.id.im_help).performClick();
        idle(Duration.ZERO);
        assertEquals(activity.getString(R.string.cd_more_theme), shadowOf(dialog()).getMessage().toString());
        assertEquals("Got it", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Each pass opens the overflow popup anew before it picks the next item, and keeps the intent
     * that item started.
     */
    @Test
    public void optionsMenuRatesSharesAndDeletes() throws Exception {
        serveList(1);
        StartActivity activity = Launch.start();
        int[] items = {R.id.menu_rate, R.id.menu_share, R.id.menu_delete};
        Intent[] started = new Intent[3];
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.ib_action_more_option).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            assertTrue(shadowOf(popup).isShowing());
            popup.getMenu().performIdentifierAction(items[i], 0);
            started[i] = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.dorritix.theme.orange", started[0].getDataString());
        assertEquals(Intent.ACTION_CHOOSER, started[1].getAction());
        assertEquals("Share with", started[1].getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Try Orange Theme: http://play.google.com/store/apps/details?id=com.dorritix.theme.orange",
                ((Intent) started[1].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_DELETE, started[2].getAction());
        assertEquals("package:com.dorritix.theme.orange", started[2].getDataString());
    }

    @Test
    public void aMinuteAfterAnApplyTheRatePromptShowsOnceAndOnlyRateCountsAPress() throws Exception {
        serveList(6);
        StartActivity activity = startSecondsAfterApply(61);
        assertEquals("Rate Orange Theme", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dorritix.theme.orange", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, prefs().getInt("TOTAL_APPLIED", 0));

        // Keeping this dialog lets assertSame prove that the next start built no new one: moving
        // the stamp back again without a fresh apply does not bring the prompt back.
        AlertDialog rate = dialog();
        applySecondsAgo(61);
        startLoaded();
        assertSame(rate, dialog());

        // A fresh apply brings the prompt back as a new dialog; pressing its negative button
        // leaves TOTAL_APPLIED at 1, so only the rate button adds to it.
        startSecondsAfterApply(61);
        assertNotSame(rate, dialog());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, prefs().getInt("TOTAL_APPLIED", 0));
    }

    /**
     * Three cases, each with its own starts: no apply yet, 59 s after an apply (just under the
     * minute), and 61 s after an apply once TOTAL_APPLIED is 5.
     */
    @Test
    public void theRatePromptStaysAwayUnderAMinuteAfterFivePressesAndBeforeAnyApply() throws Exception {
        serveList(5);
        startLoaded();
        assertEquals(null, dialog());

        startSecondsAfterApply(59);
        assertEquals(null, dialog());

        prefs().edit().putInt("TOTAL_APPLIED", 5).commit();
        startSecondsAfterApply(61);
        assertEquals(null, dialog());
    }
}
