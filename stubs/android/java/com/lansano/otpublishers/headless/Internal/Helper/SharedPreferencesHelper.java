// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceProvider;

public final class SharedPreferencesHelper {
    private SharedPreferencesHelper() {}

    public static SharedPreferences getPreferences(Context context, String name) {
        return new PreferenceProvider(context, name).getPreferences();
    }
}
