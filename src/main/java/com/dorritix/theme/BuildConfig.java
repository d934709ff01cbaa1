package com.dorritix.theme;

/**
 * Automatic generated class.
 * <p>THIS IS NOT SOURCE FILE. GENERATED DURING THE GRADLE BUILD
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
    public final static String APPLICATION_ID = "com.dorritix.theme.orange";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "Orange";
    public final static int VERSION_CODE = 7;
    public final static String VERSION_NAME = "1.6";
}
