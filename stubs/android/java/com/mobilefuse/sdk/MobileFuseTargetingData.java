// Stand-in for the MobileFuse SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.mobilefuse.sdk;

import java.util.HashMap;
import java.util.Map;

/** Keeps what it is given. */
public final class MobileFuseTargetingData {
    public static final Map<String, String> extendedUserIds = new HashMap<>();

    private MobileFuseTargetingData() {}

    public static void setExtendedUserId(String source, String id) {
        extendedUserIds.put(source, id);
    }
}
