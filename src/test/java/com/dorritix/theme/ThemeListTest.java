/*
 * Robolectric tests of the recommended-themes list in the RecyclerView. Each test serves a list
 * built with Launch.list and Launch.theme; MINE carries this app's package, so its entry supplies
 * the header numbers and the tags to compare against, and it gets no card of its own. The other
 * themes are ordered by the number of tags they share with MINE, then by newer time, then by name,
 * and a blank card is added when their count is odd. The last test uses cache_response in
 * preferences to check the fallback on an HTTP error, a failed request and no network.
 */
package com.dorritix.theme;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.theme.orange.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ThemeListTest {

    /**
     * Launch.theme derives the header values from time 5: downloads 5 × 10 = 50 and rating "4.5".
     */
    private static final String MINE = Launch.theme("Mine", "com.dorritix.theme.orange", 5, "dark", "flat", "orange");

    private static String name(StartActivity activity, int position) {
        return ((TextView) Launch.row(activity, position).findViewById(R.id.tv_theme_name)).getText().toString();
    }

    /**
     * The count includes the row at position 0, and names are read from position 1, so three rows
     * mean two cards.
     */
    private static StartActivity startAndWaitForRows(final int rows) throws Exception {
        final StartActivity activity = Launch.start();
        Launch.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) activity.findViewById(R.id.rv_themelist)).getAdapter().getItemCount() == rows;
            }
        });
        return activity;
    }

    @Test
    public void servedListFillsTheCardsAndACardOpensItsStorePage() throws Exception {
        // MINE is left out of the cards; Two shares two tags with it (dark, flat) and One shares
        // only dark, so Two comes first.
        MockWebServer server = Launch.serve(new MockResponse().setBody(Launch.list(
                Launch.theme("One", "org.example.one", 1, "dark"),
                MINE,
                Launch.theme("Two", "org.example.two", 2, "dark", "flat"))));
        StartActivity activity = startAndWaitForRows(3);

        assertEquals("50", ((TextView) activity.findViewById(R.id.tv_theme_downloads)).getText().toString());
        assertEquals("4.5", ((TextView) activity.findViewById(R.id.tv_theme_ratings)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_header_recommend_themes).getVisibility());
        assertEquals("org.example.launcher", com.dorritix.theme.common.ThemeJsonFactory.PACKAGE_NAME);
        assertEquals("Two", name(activity, 1));
        assertEquals("One", name(activity, 2));
        assertEquals(View.GONE, Launch.row(activity, 2).findViewById(R.id.theme_parent).getVisibility());

        Launch.row(activity, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=org.example.two", intent.getDataString());
        server.shutdown();
    }

    @Test
    public void cardsAreOrderedByCommonTagsThenNewerThenNameAndPaddedToAnEvenCount() throws Exception {
        // Against MINE's tags dark, flat and orange: Both shares two; Abe, Zed and Old share one
        // each, with Abe and Zed tied at time 3 and split by name, and Old older; None shares
        // none, so its time of 9 does not lift it.
        MockWebServer server = Launch.serve(new MockResponse().setBody(Launch.list(
                Launch.theme("Old", "org.example.old", 1, "dark"),
                Launch.theme("Zed", "org.example.zed", 3, "dark"),
                Launch.theme("Abe", "org.example.abe", 3, "dark"),
                MINE,
                Launch.theme("None", "org.example.none", 9, "blue"),
                Launch.theme("Both", "org.example.both", 0, "orange", "flat"))));
        StartActivity activity = startAndWaitForRows(7);

        String[] order = {"Both", "Abe", "Zed", "Old", "None"};
        for (int i = 0; i < order.length; i++) assertEquals(order[i], name(activity, i + 1));
        // Five cards are an odd count, so a blank card at position 6 makes six; clicking it starts
        // nothing.
        View blank = Launch.row(activity, 6);
        assertEquals(View.VISIBLE, blank.findViewById(R.id.theme_parent).getVisibility());
        blank.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        server.shutdown();
    }

    @Test
    public void withoutTagsOfItsOwnTheAppShowsTheServedOrderReversed() throws Exception {
        // Neither entry carries this app's package, so there are no tags to compare against, and
        // the cards come out in reverse served order: Second before First, even though First is
        // newer.
        MockWebServer server = Launch.serve(new MockResponse().setBody(Launch.list(
                Launch.theme("First", "org.example.first", 9, "dark"),
                Launch.theme("Second", "org.example.second", 1, "dark"))));
        StartActivity activity = startAndWaitForRows(3);

        assertEquals("Second", name(activity, 1));
        assertEquals("First", name(activity, 2));
        server.shutdown();
    }

    @Test
    public void theCachedListServesOnAnHttpErrorAFailedRequestAndOfflineAndNoCacheLeavesTheHeaderAlone() throws Exception {
        // The first start's response is cached; the 500 answer to the second start falls back to
        // that cache, and the count of 2 shows the second request did reach the server.
        MockWebServer server = Launch.serve(new MockResponse().setBody(Launch.list(
                MINE, Launch.theme("Cached", "org.example.cached", 1, "dark"))), new MockResponse().setResponseCode(500));
        startAndWaitForRows(3);
        StartActivity onError = startAndWaitForRows(3);
        assertEquals("Cached", name(onError, 1));
        assertEquals(2, server.getRequestCount());
        server.shutdown();
        // After shutdown the request fails outright, and the cached list still fills the cards.
        assertEquals("Cached", name(startAndWaitForRows(3), 1));

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        StartActivity offline = startAndWaitForRows(3);
        assertEquals("Cached", name(offline, 1));

        // With the cache removed and still no network, only the row at position 0 remains, the
        // recommend section is hidden, and downloads reads 500.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("cache_response").commit();
        StartActivity empty = startAndWaitForRows(1);
        assertEquals(View.GONE, empty.findViewById(R.id.lin_header_recommend_themes).getVisibility());
        assertEquals("500", ((TextView) empty.findViewById(R.id.tv_theme_downloads)).getText().toString());
    }
}
