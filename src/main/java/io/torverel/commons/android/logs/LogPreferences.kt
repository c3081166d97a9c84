/*
 * Stores a single on/off flag for logs in a private shared preferences file. The flag reads false
 * until it is set, and setLogsEnabled writes it with apply, which does not wait for the disk.
 */
package io.torverel.commons.android.logs

import android.content.Context

object LogPreferences
{
    private const val PREFS_NAME = "logsPreferences"
    private const val LOGS_ENABLED = "logsEnabled"

    @JvmStatic
    fun isLogsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(LOGS_ENABLED, false)

    @JvmStatic
    fun setLogsEnabled(context: Context, enabled: Boolean)
    {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(LOGS_ENABLED, enabled)
            .apply()
    }
}
