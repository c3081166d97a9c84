// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal;

import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {}

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
