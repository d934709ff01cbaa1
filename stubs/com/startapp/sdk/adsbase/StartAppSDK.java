// Stand-in for the StartApp ad SDK, which is not served: it only logs what it is asked.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("StartAppStub", "init " + appId + " returnAds=" + returnAds);
    }
}
