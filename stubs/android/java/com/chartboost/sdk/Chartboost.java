// Stand-in for the Chartboost SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

/** Keeps each consent in the app's preferences under its privacy standard. */
public final class Chartboost {
    private Chartboost() {}

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        context.getSharedPreferences("chartboost_privacy", Context.MODE_PRIVATE).edit()
            .putString(consent.getPrivacyStandard(), consent.getConsent()).apply();
    }
}
