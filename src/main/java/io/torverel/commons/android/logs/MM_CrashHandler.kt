package io.torverel.commons.android.logs

import android.content.Context

/**
 * Logs an uncaught exception with its stack trace, saves the logs and hands the exception on
 * to the previous handler.
 */
class MM_CrashHandler(
    context: Context,
    private val currentHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler
{
    private val context: Context = context.applicationContext ?: context

    override fun uncaughtException(thread: Thread, throwable: Throwable)
    {
        MM_LogsHelper.addErrorLogMessage(context, TAG, "Crash on thread ${thread.name}", throwable)
        MM_LogsHelper.saveLogs(context)
        currentHandler?.uncaughtException(thread, throwable)
    }

    companion object
    {
        private const val TAG = "MM_CrashHandler"
    }
}
