/*
 * A Robolectric test of the first screen. The served list fills the header numbers, the cover is
 * blurred into the background, and the splash overlay plays and is then removed. The test waits on
 * the looper for each asynchronous result, one at a time, and asserts as each arrives.
 */
package com.dorritix.theme;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorritix.theme.common.BlurTransform;
import com.dorritix.theme.common.SplashView;
import com.dorritix.theme.orange.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchTest {

    @Test
    public void startActivityShowsTheServedThemeWithSplashAndBlurredCover() throws Exception {
        MockWebServer server = Launch.serve(new MockResponse().setBody(Launch.servedList()));
        final StartActivity activity = Launch.start();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The splash is the last child of the decor view because showSplash appends it over the
        // activity's content during setup.
        SplashView splash = (SplashView) decor.getChildAt(decor.getChildCount() - 1);

        final TextView downloads = (TextView) activity.findViewById(R.id.tv_theme_downloads);
        // Downloads reading "12500" is the sign that the served list has been bound; the other
        // header values are checked only after it.
        Launch.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "12500".equals(downloads.getText().toString());
            }
        });
        // takeRequest returns the first recorded request, showing that the app fetches
        // applist.json at the root of the endpoint that Launch.serve stored.
        assertEquals("/applist.json", server.takeRequest().getPath());
        assertEquals("4.7", ((TextView) activity.findViewById(R.id.tv_theme_ratings)).getText().toString());
        assertEquals("Apply (Ad)", ((Button) activity.findViewById(R.id.btn_theme_apply)).getText().toString());

        final ImageView blur = (ImageView) activity.findViewById(R.id.im_blur_bg);
        Launch.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return blur.getDrawable() != null;
            }
        });
        // BlurTransform scales the cover down before it blurs it (RenderScript is a no-op here).
        assertTrue(shadowOf(((BitmapDrawable) blur.getDrawable()).getBitmap()).getDescription().contains(" scaled to "));
        // The bitmap that Glide hands in stays Glide's to reuse.
        Bitmap cover = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The transform runs outside Glide's pipeline on a fresh 100 × 100 bitmap, with the pool
        // taken from the app's own Glide instance.
        new BlurTransform(activity).transform(Glide.get(activity).getBitmapPool(), cover, 100, 100);
        assertFalse(cover.isRecycled());

        // 2100 ms passes the 2000 ms after which showSplash removes the overlay; by then the title
        // has faded to alpha 0, the reveal view has moved off its rest position, and the splash
        // has no parent.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0f, splash.findViewById(R.id.title).getAlpha(), 0f);
        assertNotEquals(0f, splash.findViewById(R.id.color_reveal).getTranslationY());
        assertNull(splash.getParent());
        server.shutdown();
    }
}
