// Stand-in for the InMobi SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.inmobi.sdk;

import org.json.JSONObject;

/** Keeps what it is given. */
public final class InMobiSdk {
    public static JSONObject publisherProvidedUnifiedId;

    private InMobiSdk() {}

    public static void setPublisherProvidedUnifiedId(JSONObject ids) {
        publisherProvidedUnifiedId = ids;
    }
}
