// Stand-in for Facebook Audience Network (ad service, not rebuilt): only the members the MAX module calls.
package com.facebook.ads;

/** Keeps what it is given. */
public final class AdSettings {
    public static String[] dataProcessingOptions;
    public static int country;
    public static int state;

    private AdSettings() {}

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        AdSettings.dataProcessingOptions = options;
        AdSettings.country = country;
        AdSettings.state = state;
    }
}
