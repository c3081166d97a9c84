// Stand-in for the Chartboost SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.chartboost.sdk.privacy.model;

public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }

    private final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }

    @Override public String getPrivacyStandard() { return "us_privacy"; }
    @Override public String getConsent() { return consent.name(); }
}
