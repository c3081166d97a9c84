/*
 * Offers static entry points for logging. Each call first checks the enabled flag kept by
 * LogPreferences and forwards to the shared LogsHandler only when it is set. With logging
 * disabled, nothing is queued, saved or cleared. setupCrashLogs writes that flag and, when
 * enabling, installs MM_CrashHandler as the default uncaught-exception handler.
 */
package io.torverel.commons.android.logs

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.jvm.JvmStatic

object MM_LogsHelper
{
    /**
     * Intercept uncaught exceptions
     * @param enabled when true, logging is enabled and crashes are handled by
     * [MM_CrashHandler], which receives the current default exception handler
     */
    @JvmStatic
    @JvmOverloads
    fun setupCrashLogs(
        context: Context,
        enabled: Boolean,
        currentHandler: Thread.UncaughtExceptionHandler?
                = Thread.getDefaultUncaughtExceptionHandler()
    )
    {
        // enable logs
        LogPreferences.setLogsEnabled(context, enabled)
        // Disabling only stores the flag; a crash handler installed earlier stays in place.
        if (enabled)
        {
            // setup crash handler
            Thread.setDefaultUncaughtExceptionHandler(
                MM_CrashHandler(context, currentHandler))
            // Writes out any entries already batched.
            saveLogs(context)
        }
    }

    /**
     * Add an `INFO` log message
     */
    @JvmStatic
    fun addLogMessage(context: Context, TAG: String, message: String) {
        if (LogPreferences.isLogsEnabled(context))
        {
            LogsHandler.getInstance(context).addLogMessage(
                TAG, LogsHandler.LEVEL_INFO, message)
        }
    }

    /**
     * Add an `ERROR` log message
     */
    @JvmStatic
    @JvmOverloads
    fun addErrorLogMessage(context: Context,
                           TAG: String,
                           message: String = "Non-fatal crash",
                           throwable: Throwable? = null)
    {
        if (LogPreferences.isLogsEnabled(context))
        {
            // Add stack trace to message
            var completeMessage = message
            // Without a throwable, only the message text is logged.
            if (throwable != null)
            {
                val stringWriter = StringWriter()
                throwable.printStackTrace(PrintWriter(stringWriter))
                // The full stack trace, including causes, follows the message after a colon.
                completeMessage += ": $stringWriter"
            }
            LogsHandler.getInstance(context).addLogMessage(
                TAG, LogsHandler.LEVEL_ERROR, completeMessage)
        }
    }

    @JvmStatic
    fun saveLogs(context: Context)
    {
        if (LogPreferences.isLogsEnabled(context))
        {
            LogsHandler.getInstance(context).saveLogs()
        }
    }

    @JvmStatic
    fun clearLogs(context: Context)
    {
        // While logging is disabled, the logs file is not cleared.
        if (LogPreferences.isLogsEnabled(context))
        {
            LogsHandler.getInstance(context).clearLogs()
        }
    }
}
