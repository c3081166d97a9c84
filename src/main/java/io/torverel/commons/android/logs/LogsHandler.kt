/*
 * Buffers log entries and appends them to a text file in the app's internal files directory,
 * working on a dedicated low-priority thread. addLogMessage, saveLogs and clearLogs only post
 * messages, and handleMessage runs them one at a time on that thread, so only that thread touches
 * the batch. File access is also guarded by a lock shared with getPublicLogsFile, which runs on
 * the caller's thread. Entries stay in memory until a save message arrives. They are then written
 * with blank-line gaps marking pauses, after the file is trimmed if it has passed a size cap
 * chosen at construction.
 */
package io.torverel.commons.android.logs

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The superclass constructor needs a looper before any field exists. initLooper therefore lives in
 * the companion, and it starts a new thread for every instance created.
 */
class LogsHandler(
    private val context: Context
) : Handler(initLooper())
{

    /**
     * Time of the entry that last triggered a one-line gap. 0 means this instance has not written
     * anything yet.
     */
    private var previousLogTime5Sec: Long = 0
    /**
     * Time of the entry that last triggered a three-line gap.
     */
    private var previousLogTime5Min: Long = 0
    /**
     * Filled by WHAT_ADD_LOG and emptied only after a successful write. Entries from a failed save
     * are kept and written with the next save.
     */
    private var logsBatch = mutableListOf<LogItem>()
    private val fileLock = Any()
    private var versionName = appVersionName(context)
    /**
     * Both flags are computed once at construction, so apps installed or removed later do not
     * change the size cap.
     */
    private var appWith10MBAttachmentLimitInstalled = appClientWith10MBAttachmentLimitInstalled()
    private var deviceWithLowRAM = deviceWithLowRam()

    override fun handleMessage(msg: Message)
    {
        // Unknown message codes are ignored.
        when (msg.what) {
            WHAT_SAVE_LOGS -> {
                saveLogsIntoFile()
            }

            WHAT_ADD_LOG -> {
                logsBatch.add(msg.obj as LogItem)
            }

            WHAT_CLEAR_LOGS -> {
                clearLogsFile()
            }
        }
    }

    private fun getInternalLogsFile(): File
    {
        return File(context.filesDir, LOGS_FILE)
    }

    fun getPublicLogsFile(): File?
    {
        synchronized(fileLock) {
            val internalLogsFile = getInternalLogsFile()
            // Only entries already saved are copied; entries still waiting in the batch are not in
            // the copy.
            val publicLogsFile = File(context.getExternalFilesDir(null), LOGS_FILE)
            try {
                FileUtils.copy(internalLogsFile, publicLogsFile)
            } catch (e: IOException) {
                e.printStackTrace()
                // A missing internal file also ends here, because opening it throws
                // FileNotFoundException.
                return null
            }
            return publicLogsFile
        }
    }

    private fun saveLogsIntoFile()
    {
        synchronized(fileLock) {
            if (logsBatch.isNotEmpty())
            {
                try
                {
                    val internalLogsFile = getInternalLogsFile()
                    val fileLength = internalLogsFile.length() //bytes
                    // Caps are in bytes. Each save trims at most about 1 MB before appending, so a
                    // file far above the cap shrinks by about 1 MB per save.
                    val maxLogsSize =
                        if (appWith10MBAttachmentLimitInstalled || deviceWithLowRAM) 9_500_000 //9.5MB
                        else 18_000_000 //18MB
                    Log.d(TAG, "saveLogsIntoFile: logsMaxSize: $maxLogsSize")
                    if (fileLength > maxLogsSize)
                    {
                        FileUtils.delete1MB(internalLogsFile)
                    }
                    BufferedWriter(FileWriter(internalLogsFile, true)).use { writer ->
                        if (previousLogTime5Sec == 0L)
                        {
                            previousLogTime5Sec = logsBatch[0].createdAt
                            previousLogTime5Min = previousLogTime5Sec
                            writer.newLine()
                            writer.newLine()
                        }
                        for (logItem in logsBatch)
                        {
                            val createdAt = logItem.createdAt
                            // Gaps are measured from the entry that last triggered one, not from
                            // the previous entry. For example, entries at 0 s, 3 s, 9 s and 400 s
                            // get no gap at 3 s and one blank line before 9 s. Before 400 s they
                            // get one line plus three more, since 400,000 minus 0 exceeds 300,000.
                            if (createdAt - previousLogTime5Sec > 5_000) // 5 seconds
                            {
                                previousLogTime5Sec = createdAt
                                writer.newLine()
                            }
                            if (createdAt - previousLogTime5Min > 300_000) // 300 seconds = 5 min
                            {
                                previousLogTime5Min = createdAt
                                writer.newLine()
                                writer.newLine()
                                writer.newLine()
                            }

                            writer.write(logItem.toString())
                        }
                    }
                    // Cleared only after the writer has closed without error.
                    logsBatch.clear()
                } catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * There are several e-mail apps with 10MB attachments size limit, this function tests installed apps
     * and if they are in the list, do limit logs file to 9.5MB.
     */
    @Suppress("SameParameterValue")
    private fun appClientWith10MBAttachmentLimitInstalled(): Boolean
    {
        val pm = context.packageManager ?: return false
        // getPackageInfo throws NameNotFoundException when the package is absent, which counts as
        // not installed.
        val isOutlookInstalled = try
        {
            pm.getPackageInfo("com.microsoft.office.outlook", PackageManager.GET_ACTIVITIES)
            true
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            false
        }
        catch (e: NullPointerException)
        {
            false
        }
        val isZohoMailInstalled = try
        {
            pm.getPackageInfo("com.zoho.mail", PackageManager.GET_ACTIVITIES)
            true
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            false
        }
        catch (e: NullPointerException)
        {
            false
        }
        // True when either of the two checked packages is present.
        return isOutlookInstalled || isZohoMailInstalled
    }

    /**
     * Check device RAM
     */
    private fun deviceWithLowRam(): Boolean
    {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        // 1073741824 is 2^30, so this tests for total memory below 2 GiB. For example,
        // 1,900,000,000 bytes gives about 1.77 and counts as low.
        return (memInfo.totalMem / 1073741824.0f) < 2 // 2GB
    }

    fun saveLogs() {
        val message = Message()
        message.what = WHAT_SAVE_LOGS
        sendMessage(message)
    }

    fun addLogMessage(TAG: String, level: String, messageText: String) {
        val msg = obtainMessage()
        msg.what = WHAT_ADD_LOG
        // The timestamp is taken on the calling thread, so gap timing reflects when the call was
        // made, not when it was handled. A null version name appears as "null" in the tag.
        msg.obj = LogItem(System.currentTimeMillis(), "$TAG $versionName", messageText, level)
        sendMessage(msg)
    }

    fun clearLogs() {
        val message = Message()
        message.what = WHAT_CLEAR_LOGS
        sendMessage(message)
    }

    private fun clearLogsFile()
    {
        synchronized(fileLock) {
            try
            {
                // Only the file is removed. Batched entries and gap timers remain, so the next
                // save starts a new file without the two-line separator.
                val deleted = getInternalLogsFile().delete()
                Log.d(TAG, "clearLogsFile: DELETED? $deleted")
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }

    private fun appVersionName(context: Context): String? {
        return try {
            // Any failure leaves the version null.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
    }

    data class LogItem(var createdAt: Long,
                       var tag: String,
                       var message: String,
                       var level: String) {

        override fun toString(): String {
            // Produces one line of the form "MM-dd HH:mm:ss level/tag: message" ending in a
            // newline; the tag already carries the version name.
            return DATE_FORMAT.format(Date(createdAt)) + " " + level + "/" + tag +
                    ": " + message + "\n"
        }

        companion object {
            /**
             * One formatter serves all entries, and Locale.US keeps the output independent of the
             * device locale.
             */
            val DATE_FORMAT: SimpleDateFormat =
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
        }
    }

    companion object {

        /**
         * Message codes dispatched in handleMessage.
         */
        private const val WHAT_SAVE_LOGS = 1
        private const val WHAT_ADD_LOG = 2
        private const val WHAT_CLEAR_LOGS = 3
        /**
         * The same file name is used in both the internal directory and the external copy.
         */
        private const val LOGS_FILE = "CrashLogs.txt"
        private const val TAG = "LogsHandler"

        /**
         * The instance and its thread are kept for the life of the process.
         */
        private var instance: LogsHandler? = null

        const val LEVEL_INFO = "i"
        const val LEVEL_ERROR = "ERROR"

        @Synchronized
        fun getInstance(context: Context): LogsHandler
        {
            if (instance == null)
            {
                // Using the application context keeps the singleton from holding on to an
                // activity.
                instance = LogsHandler(context.applicationContext)
            }
            return instance!!
        }

        fun initLooper(): Looper
        {
            val thread = HandlerThread(
                "LogsWorkerThread",
                Process.THREAD_PRIORITY_LOWEST
            )
            // The thread must be started before its looper is requested; getLooper waits until
            // that looper is ready.
            thread.start()
            return thread.looper
        }
    }
}
