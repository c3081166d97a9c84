// Stand-in for the AppLovin SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the user's consent and do-not-sell choice in the app's preferences. */
public final class AppLovinPrivacySettings {
    private static final String HAS_USER_CONSENT = "has_user_consent";
    private static final String DO_NOT_SELL = "do_not_sell";

    private AppLovinPrivacySettings() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE);
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        preferences(context).edit().putBoolean(HAS_USER_CONSENT, hasUserConsent).apply();
    }

    public static boolean hasUserConsent(Context context) {
        return preferences(context).getBoolean(HAS_USER_CONSENT, false);
    }

    public static boolean isUserConsentSet(Context context) {
        return preferences(context).contains(HAS_USER_CONSENT);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        preferences(context).edit().putBoolean(DO_NOT_SELL, doNotSell).apply();
    }

    public static boolean isDoNotSell(Context context) {
        return preferences(context).getBoolean(DO_NOT_SELL, false);
    }

    public static boolean isDoNotSellSet(Context context) {
        return preferences(context).contains(DO_NOT_SELL);
    }
}
