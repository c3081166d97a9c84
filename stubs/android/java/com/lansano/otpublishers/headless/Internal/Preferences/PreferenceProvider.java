// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's preferences of a user, such as "OTT_DEFAULT_USER". */
public class PreferenceProvider {
    public static final String PREFIX = "com.lansano.otpublishers.headless.preference";

    private final SharedPreferences preferences;

    public PreferenceProvider(Context context, String name) {
        preferences = context.getSharedPreferences(PREFIX + name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** The preferences in use: the active profile's when multi-profile is on, else the default user's. */
    public static SharedPreferences active(Context context) {
        SharedPreferences defaults = new PreferenceProvider(context, "OTT_DEFAULT_USER").getPreferences();
        if (!defaults.getBoolean("OT_ENABLE_MULTI_PROFILE", false)) {
            return defaults;
        }
        return new ProfileSharedPreferences(context, defaults, defaults.getString("OT_ACTIVE_PROFILE_ID", ""));
    }
}
