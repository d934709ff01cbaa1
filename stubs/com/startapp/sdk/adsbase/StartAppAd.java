// Stand-in for the StartApp ad SDK: it shows no ad. showSplash puts the custom screen over the
// activity on a fresh start and takes it away once SplashView's reveal (600 ms delay, 1200 ms) is over.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {

    private static final long SPLASH_MILLIS = 2000;

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        Log.i("StartAppStub", "showSplash theme=" + config.getTheme() + " screen=" + config.getCustomScreen()
                + " restored=" + (savedInstanceState != null));
        if (savedInstanceState != null || config.getTheme() != SplashConfig.Theme.USER_DEFINED) return;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View splash = activity.getLayoutInflater().inflate(config.getCustomScreen(), decor, false);
        decor.addView(splash);
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(splash);
            }
        }, SPLASH_MILLIS);
    }

    public static void showAd(Context context) {
        Log.i("StartAppStub", "showAd: no ad is shown");
    }
}
