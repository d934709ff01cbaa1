/*
 * Loads a theme catalogue from a remote JSON document, falls back to a copy cached in default
 * SharedPreferences, and passes the result to a delegate. startloadThemes either reads the cache
 * when offline or makes an asynchronous Retrofit call. Each path calls onDone, or hands the
 * delegate an empty list on an exception. onDone stores a Base64-encoded mainapp object into the
 * static PACKAGE_NAME and CLASS_NAME read by Utils.applyTheme. It also merges this app's own entry
 * into the delegate's MyThemeApp and keeps the other uninstalled themes, sorted by how many tags
 * they share.
 */
package com.dorritix.theme.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class ThemeJsonFactory {

    /**
     * These stay null until onDone parses a mainapp object, and Utils.applyTheme treats null as
     * not loaded.
     */
    public static String PACKAGE_NAME; // launcher package name.
    public static String CLASS_NAME;   // launcher class name.

    public static ThemeJsonFactory _instance = new ThemeJsonFactory();
    public interface ApiService {

        /**
         * Default base URL, used unless the "endpoint" preference holds another.
         */
        String _ENDPOINT = "https://203.0.113.10";

        @GET("/applist.json")
        Call<ResponseBody> loadTheme();


    }


    private ThemeJsonFactory() {}


    public static ThemeJsonFactory get() {

        return _instance;

    }


    /**
     * Describes the running app's own theme. rating and download keep these defaults unless onDone
     * finds a matching catalogue entry.
     */
    public static class MyThemeApp {
        public int version;
        public String packagename;
        public String rating = "4.8";
        public int download = 500;
        public String coverurl;
        public List<String> screens = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
    }


    public static class ThemeApp {

        public long timestamp;

        public int version; // Use for Version Compare
        public String coverurl;
        public List<String> screens = new ArrayList<>();
        public String packagename;

        public String appname = "";
        public List<String> tags = new ArrayList<>();


        /**
         * time, name, urlThumb and packageName are required, and each missing one throws
         * JSONException. screens and tags are optional. version is not read here and stays 0.
         */
        public static ThemeApp parse (JSONObject jsonObject) throws JSONException {
            ThemeApp app = new ThemeApp();

            app.timestamp = jsonObject.getLong("time");
            app.appname = jsonObject.getString("name");
            app.coverurl = jsonObject.getString("urlThumb");
            app.packagename = jsonObject.getString("packageName");

            JSONArray screens = jsonObject.optJSONArray("screens");
            if (screens != null) {
                int len = screens.length();
                for (int i = 0; i < len; i++) {
                    String url = screens.getString(i);
                    app.screens.add(url);
                }
            }

            JSONArray tags = jsonObject.optJSONArray("tags");
            if (tags != null) {
                int len = tags.length();
                for (int i = 0; i < len; i++) {
                    String tag = tags.getString(i);
                    app.tags.add(tag);
                }
            }

            return app;
        }

    }

    /**
     * getThemeApp must not return null, because onDone reads its packagename and tags.
     */
    public interface IOnThemeLoadDelegate {
        void onThemesLoaded(List<ThemeApp> themes);
        MyThemeApp getThemeApp();
    }

    public static void startloadThemes(final Context context, final IOnThemeLoadDelegate delegate) {

        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Offline, it skips the network and uses the cache. A missing cache parses as "{}", and
        // onDone turns that into an empty list.
        if (!Utils.checkInternetConnection(context)) {
            try {
                JSONObject response = new JSONObject(mPref.getString("cache_response", "{}"));
                onDone(context, response, delegate);
            }
            catch (Exception e) { delegate.onThemesLoaded(new ArrayList<ThemeApp>()); }

            return;
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        // The "endpoint" preference, when present, overrides the default base URL.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(mPref.getString("endpoint", ApiService._ENDPOINT))
                .client(okHttpClient)
                .build();

        ApiService service = retrofit.create(ApiService.class);

        Call<ResponseBody> call = service.loadTheme();



        // On Android, Retrofit delivers these callbacks on the main thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject;

                    // A successful body replaces the cache. A non-2xx response falls back to the
                    // last cached body.
                    if (response.isSuccessful()) {
                        jsonObject = new JSONObject(response.body().string());

                        mPref.edit().putString("cache_response", jsonObject.toString()).apply();
                    } else {
                        jsonObject = new JSONObject(mPref.getString("cache_response", "{}"));
                    }

                    onDone(context, jsonObject, delegate);
                } catch (Exception e) {
                    delegate.onThemesLoaded(new ArrayList<ThemeApp>());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure uses the cache, the same as the offline path.
                try {
                    JSONObject response = new JSONObject(mPref.getString("cache_response", "{}"));
                    onDone(context, response, delegate);
                }
                catch (Exception e) { delegate.onThemesLoaded(new ArrayList<ThemeApp>()); }
            }
        });
    }

    private static void onDone(Context context, JSONObject jsonObject, IOnThemeLoadDelegate delegate) {

        MyThemeApp myApp = delegate.getThemeApp();
        final List<ThemeApp> mThemes = new ArrayList<>();
        // Without a mainapp key the themes array is skipped too, so the delegate gets an empty
        // list.
        if (jsonObject != null && jsonObject.has("mainapp")) {
            try {
                String mainApp = jsonObject.getString("mainapp");
                // If decoding fails, the exception is swallowed and the statics keep their earlier
                // values.
                JSONObject json = new JSONObject(new String(Base64.decode(mainApp, Base64.DEFAULT)));
                System.out.println(json.toString(1));
                PACKAGE_NAME = json.getString("packageName");
                CLASS_NAME = json.getString("className");
            }
            catch (Exception e) { }

            try {
                JSONArray themes = jsonObject.getJSONArray("themes");

                int len = themes.length();

                for (int i = 0; i < len; i++) {
                    JSONObject theme = themes.getJSONObject(i);

                    // A malformed entry is skipped on its own, without dropping the rest of the
                    // array.
                    try {
                        ThemeApp app = ThemeApp.parse(theme);



                        // The entry for this app only updates myApp's downloads, rating, tags and
                        // version. Any other entry is listed only when isInstalled reports it
                        // missing, which on API 30 and later is always the case.
                        if (app.packagename.equals(myApp.packagename)) {
                            myApp.download = theme.optInt("downloads", 500);
                            myApp.rating = theme.optString("rating", "4.9");
                            myApp.tags.addAll(app.tags);
                            myApp.version = app.version;

                        } else if (!Utils.isInstalled(context, app.packagename)) {

                            mThemes.add(app);

                        }

                    } catch (JSONException e) { }
                }
            } catch (Exception e) {  }

        }


        // With tags, entries sharing the most tags come first. Without tags, the array order is
        // reversed. An odd count then gets a blank ThemeApp so the length is even; for example, 5
        // becomes 6.
        if (myApp.tags.size() > 0)
            Collections.sort(mThemes, getSimilarComparator(myApp.tags));
        else
            Collections.reverse(mThemes);

        // Keep an even number of items by padding with an empty entry.
        if (mThemes.size() % 2 == 1)
            mThemes.add(new ThemeApp());

        delegate.onThemesLoaded(mThemes);
    }

    /**
     * Returns null if the own package cannot be looked up. Otherwise it points the cover and five
     * screens at bundled asset paths.
     */
    public static MyThemeApp readMyTheme(Context context) {

        MyThemeApp app = new MyThemeApp();
        try {

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            app.version = info.versionCode;
            app.packagename = info.packageName;

            app.tags = new ArrayList<>();
            app.coverurl = "file:///android_asset/preview/cover.webp";

            for (int i = 1; i <= 5; i++) {
                app.screens.add("file:///android_asset/preview/screen_" + i + ".webp");
            }

            return app;

        } catch (Exception e) { }

        return null;
    }


    /**
     * Sorts entries sharing more tags first, then newer timestamps, then names by locale
     * collation. For example, with tags [a,b], an entry tagged a,b scores 2 and comes before one
     * tagged a, which scores 1.
     */
    public static Comparator<ThemeApp> getSimilarComparator(final List<String> tags) {

        final Collator collator = Collator.getInstance();

        return new Comparator<ThemeApp>() {
            public final int compare(ThemeApp lhs, ThemeApp rhs) {

                int lnum = 0, rnum = 0;

                for (String tag : tags) {

                    if (lhs.tags.contains(tag)) ++ lnum;
                    if (rhs.tags.contains(tag)) ++ rnum;

                }

                int ret = rnum - lnum;

                if (ret == 0) {
                    ret = Long.compare(rhs.timestamp, lhs.timestamp);

                    if (ret == 0) {
                        ret = collator.compare(lhs.appname.trim(), rhs.appname.trim());
                    }
                }

                return ret;
            }
        };
    }

}
