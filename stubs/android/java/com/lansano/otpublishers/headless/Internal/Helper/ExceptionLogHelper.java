// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Helper;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;

public final class ExceptionLogHelper {
    private ExceptionLogHelper() {}

    public static void log(Exception error, StringBuilder message, String tag, int priority) {
        OTLogger.log(tag, priority, message.append(error.getMessage()).toString());
    }
}
