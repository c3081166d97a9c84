// Stand-in for the HyprMX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus {
    CONSENT_STATUS_UNKNOWN,
    CONSENT_GIVEN,
    CONSENT_DECLINED
}
