// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.profile;

import android.content.Context;

import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceProvider;

public class ProfileSdkHelper {
    private final Context context;

    public ProfileSdkHelper(Context context) {
        this.context = context;
    }

    public boolean isMultiProfileEnabled() {
        return new PreferenceProvider(context, "OTT_DEFAULT_USER").getPreferences().getBoolean("OT_ENABLE_MULTI_PROFILE", false);
    }
}
