// Stand-in for the IronSource SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

/** Keeps what it is given. */
public final class IronSource {
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();

    private IronSource() {}

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
