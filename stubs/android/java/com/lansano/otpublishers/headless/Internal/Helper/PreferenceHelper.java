// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.SharedPreferences;

public final class PreferenceHelper {
    private PreferenceHelper() {}

    public static boolean getBoolean(Boolean defaultValue, SharedPreferences preferences, String key) {
        return preferences.getBoolean(key, defaultValue);
    }
}
