// Stand-in for the Chartboost SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.chartboost.sdk.privacy.model;

public class GDPR extends DataUseConsent {
    public enum GDPR_CONSENT { NON_BEHAVIORAL, BEHAVIORAL }

    private final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }

    @Override public String getPrivacyStandard() { return "gdpr"; }
    @Override public String getConsent() { return consent.name(); }
}
