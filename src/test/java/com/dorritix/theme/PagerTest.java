/*
 * Robolectric tests of the header's two ViewPagers: a small one that slides by itself every 2500
 * ms and turns back at each end, and a full-screen one opened by tapping a page. Each test waits
 * for the list to load, then advances the main looper's clock in fixed steps and reads the current
 * items. Reflection counts the page-change listeners, to show that keeping the two pagers in step
 * does not pile up listeners. Ads are counted from log lines under the tag StartAppStub.
 */
package com.dorritix.theme;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorritix.theme.orange.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PagerTest {

    /** Starts the app and waits for the list, whose arrival binds the header's pagers anew. */
    private static ActivityController<StartActivity> start() throws Exception {
        // A single response serves the one start that each test makes.
        Launch.serve(new MockResponse().setBody(Launch.servedList()));
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        final StartActivity activity = controller.get();
        Launch.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A five-character downloads text, such as "12500" from the served list, marks the
                // moment the list has been bound.
                return ((TextView) activity.findViewById(R.id.tv_theme_downloads)).getText().length() == 5;
            }
        });
        return controller;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts showAd calls by the lines logged under the tag StartAppStub, since showAd shows
     * nothing on screen.
     */
    private static int ads() {
        int ads = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartAppStub")) {
            if (item.msg.startsWith("showAd")) ads++;
        }
        return ads;
    }

    /**
     * The listener list is private in ViewPager, so it is read through reflection.
     */
    private static int listeners(ViewPager pager) throws Exception {
        Field field = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        field.setAccessible(true);
        return ((List<?>) field.get(pager)).size();
    }

    @Test
    public void theSmallPagerSlidesBackAndForthByItself() throws Exception {
        ViewPager small = (ViewPager) start().get().findViewById(R.id.screen_pager);
        assertEquals(5, small.getAdapter().getCount());
        // At each step the page is checked, then one 2500 ms slide passes: 0 to 4, back to 0, and
        // forward to 1, turning at each end instead of wrapping.
        int[] pages = {0, 1, 2, 3, 4, 3, 2, 1, 0, 1};
        for (int page : pages) {
            assertEquals(page, small.getCurrentItem());
            idle(2500);
        }
    }

    @Test
    public void aTapOrBackOpensAndClosesTheFullViewWithBothPagersInStep() throws Exception {
        StartActivity activity = start().get();
        ViewPager small = (ViewPager) activity.findViewById(R.id.screen_pager);
        ViewPager full = (ViewPager) activity.findViewById(R.id.pager_full_view);
        // Two 2500 ms steps from page 0 leave the small pager on page 2 before the tap.
        idle(5000);
        assertEquals(2, small.getCurrentItem());

        // The tap opens the full view on the same page at full scale after a 300 ms animation; the
        // following 5000 ms leaves the small pager on page 2, so it does not slide while the full
        // view is open.
        small.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertEquals(2, full.getCurrentItem());
        assertEquals(1f, full.getScaleX(), 0f);
        idle(5000);
        assertEquals(2, small.getCurrentItem());

        // Setting either pager moves the other to the same page, and each still holds exactly one
        // listener afterwards.
        full.setCurrentItem(4);
        assertEquals(4, small.getCurrentItem());
        small.setCurrentItem(1);
        assertEquals(1, full.getCurrentItem());
        full.setCurrentItem(3);
        assertEquals(3, small.getCurrentItem());
        assertEquals(1, listeners(small));
        assertEquals(1, listeners(full));

        full.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        // Closing with a tap shows no ad; closing with back (below) shows one and does not finish
        // the activity.
        assertEquals(0, ads());

        small.getChildAt(0).performClick();
        idle(300);
        activity.onBackPressed();
        idle(300);
        assertEquals(View.GONE, full.getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(1, ads());
    }

    @Test
    public void backWithTheFullViewClosedLeavesTheActivityAndItsAutoSlideStops() throws Exception {
        ActivityController<StartActivity> controller = start();
        StartActivity activity = controller.get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ViewPager small = (ViewPager) activity.findViewById(R.id.screen_pager);
        // After destroy, 5000 ms of looper time leaves the small pager on page 0, so its sliding
        // stops with the activity.
        controller.pause().stop().destroy();
        idle(5000);
        assertEquals(0, small.getCurrentItem());
    }
}
