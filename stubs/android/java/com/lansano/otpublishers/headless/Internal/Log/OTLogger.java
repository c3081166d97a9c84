// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Log;

/** Logs to android.util.Log from the level that OTPublishersHeadlessSDK.enableOTSDKLog sets; -1 logs nothing. */
public final class OTLogger {
    public static int level = android.util.Log.INFO;

    private OTLogger() {}

    public static void log(String tag, int priority, String message) {
        if (level >= 0 && priority >= level) {
            android.util.Log.println(priority, tag, message);
        }
    }
}
