// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.UI.mobiledatautils;

import android.content.Context;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceProvider;

public final class MobileDataUtils {
    private MobileDataUtils() {}

    /** True once the SDK holds its mobile data, the data it started from. */
    public static boolean isDataAvailable(Context context, String tag) {
        boolean available = !PreferenceProvider.active(context).getString("OT_MOBILE_DATA", "").isEmpty();
        OTLogger.log(tag, android.util.Log.DEBUG, "mobile data available: " + available);
        return available;
    }
}
