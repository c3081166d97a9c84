// Stand-in for the HyprMX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.hyprmx.android.sdk.core;

import com.hyprmx.android.sdk.consent.ConsentStatus;

/** Keeps what it is given. */
public final class HyprMX {
    public static final HyprMX INSTANCE = new HyprMX();

    public ConsentStatus consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN;

    private HyprMX() {}

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
