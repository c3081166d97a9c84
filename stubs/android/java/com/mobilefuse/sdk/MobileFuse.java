// Stand-in for the MobileFuse SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.mobilefuse.sdk;

import com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences;

/** Keeps what it is given. */
public final class MobileFuse {
    public static MobileFusePrivacyPreferences privacyPreferences;

    private MobileFuse() {}

    public static void setPrivacyPreferences(MobileFusePrivacyPreferences preferences) {
        privacyPreferences = preferences;
    }
}
