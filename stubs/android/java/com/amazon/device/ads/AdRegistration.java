// Stand-in for Amazon Publisher Services (ad service, not rebuilt): only the members the MAX module calls.
package com.amazon.device.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Keeps what it is given. */
public final class AdRegistration {
    public static String appKey;
    public static DTBAdNetworkInfo adNetworkInfo;
    public static String[] mraidVersions;
    public static MRAIDPolicy mraidPolicy;
    public static boolean geoLocation;
    public static final Map<String, String> customAttributes = new HashMap<>();

    private AdRegistration() {}

    /**
     * The context is ignored and only the key is stored, unlike APS, where this call also starts
     * the SDK and returns its instance.
     */
    public static void getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void useGeoLocation(boolean use) {
        geoLocation = use;
    }

    public static void addCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
    }
}
