// Stand-in for the StartApp ad SDK's splash settings: it only holds what it is given.
package com.startapp.sdk.ads.splash;

public class SplashConfig {

    public enum Theme { USER_DEFINED }

    private Theme theme;
    private int customScreen;

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public SplashConfig setCustomScreen(int layoutId) {
        this.customScreen = layoutId;
        return this;
    }

    public Theme getTheme() {
        return theme;
    }

    public int getCustomScreen() {
        return customScreen;
    }
}
