// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Helper;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;

public final class ErrorLogHelper {
    private ErrorLogHelper() {}

    public static void log(String message, Exception error, String tag, int priority) {
        OTLogger.log(tag, priority, message + error.getMessage());
    }
}
