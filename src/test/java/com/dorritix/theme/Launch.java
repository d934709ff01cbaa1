package com.dorritix.theme;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.orange.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: serves theme lists on this machine and starts the app against them. */
public class Launch {

    /**
     * The relative path resolves against the directory the tests run in.
     */
    public static String servedList() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/applist.json")), "UTF-8");
    }

    /** A theme list as the server sends it, with the launcher org.example.launcher/.Apply. */
    public static String list(String... themes) {
        // NO_WRAP keeps line breaks out of the Base64 text, which must sit inside a JSON string.
        String mainapp = Base64.encodeToString(
                "{\"packageName\":\"org.example.launcher\",\"className\":\"org.example.launcher.Apply\"}".getBytes(), Base64.NO_WRAP);
        // Themes are joined as they are, so each must already be JSON, as theme() builds it.
        return "{\"mainapp\":\"" + mainapp + "\",\"themes\":[" + TextUtils.join(",", themes) + "]}";
    }

    public static String theme(String name, String packageName, long time, String... tags) {
        // Values are not escaped, so names and tags must not hold quotes. Downloads are time*10
        // and rating is "4."+time: time 5 gives 50 and "4.5". With no tags, the list becomes [""].
        return "{\"time\":" + time + ",\"name\":\"" + name + "\",\"urlThumb\":\"file:///android_asset/preview/screen_1.webp\","
                + "\"packageName\":\"" + packageName + "\",\"tags\":[\"" + TextUtils.join("\",\"", tags) + "\"],"
                + "\"downloads\":" + (time * 10) + ",\"rating\":\"4." + time + "\"}";
    }

    /** Serves the given responses, points the endpoint setting at them and starts StartActivity. */
    public static MockWebServer serve(MockResponse... responses) throws Exception {
        // These static fields can outlive a test. Clearing them keeps an earlier launcher from
        // passing a later check.
        ThemeJsonFactory.PACKAGE_NAME = null;
        ThemeJsonFactory.CLASS_NAME = null;
        MockWebServer server = new MockWebServer();
        for (MockResponse response : responses) server.enqueue(response);
        server.start();
        // commit() stores the endpoint before the activity that reads it is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("endpoint", server.url("/").toString()).commit();
        return server;
    }

    public static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Lays out and returns the view of the list's row at the given position. */
    public static View row(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_themelist);
        // Scrolling and then idling lays out the row. Without that, the view holder lookup returns
        // null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper until the condition holds; Retrofit and Glide answer from their own threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 500 rounds of 10 ms sleeps (about 5 seconds), plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            // Idling first runs the callbacks that other threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
