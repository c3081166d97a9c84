// Stand-in for the Chartboost SDK (ad service, not rebuilt): the common type of its consents.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
    public abstract String getPrivacyStandard();

    public abstract String getConsent();
}
