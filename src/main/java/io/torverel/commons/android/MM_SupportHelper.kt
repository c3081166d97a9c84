/*
 * Builds and launches a support email with device, purchase and app details. contactSupport does
 * all of its work on one background thread. It decides whether priority routing applies, builds a
 * plain-text summary, and writes that summary plus extras to a file. It then collects attachment
 * URIs and posts back to the main thread to open an email chooser. The private helpers only build
 * text or the file, and they share no state beyond that file's fixed name.
 */
package io.torverel.commons.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.torverel.commons.android.logs.LogPreferences
import io.torverel.commons.android.logs.LogsHandler
import io.torverel.commons.android.logs.MM_LogsHelper
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.Executors

object MM_SupportHelper {
    private const val PRIORITY_SUPPORT_EMAIL_APP_BUNDLES = "priority@helpdesk.example"

    /**
     * Null or empty purchase and subscription lists are both reported as "No" in the message.
     */
    data class MM_SupportMetadata(
        val appName: String,
        val inAppPurchases: List<String>?,
        val activeSubscriptions: List<String>?,
        val torveRelId: String?,
    )

    /**
     * Both flags must be true for subscription-based priority routing and the built-in priority
     * address.
     */
    data class MM_SupportAppBundlesMetadata(
        val isLoggedIn: Boolean,
        val hasActiveSubscription: Boolean,
    )

    /**
     * Returns at once because the work runs asynchronously, so the caller never sees failures or
     * the launched chooser.
     */
    @JvmStatic
    @JvmOverloads
    fun contactSupport(
        context: Context,
        email: String,
        metadata: MM_SupportMetadata,
        // - base usage
        appBundlesMetadata: MM_SupportAppBundlesMetadata? = null,
        forcePrioritySupport: Boolean = false,
        overridePrioritySupportEmail: String? = null,
        additionalMetadata: String? = null,
        attachmentFilesList: List<Uri>? = null,
        openingMessage: String? = "Reason for contacting support:",
        // - attachments
        attachCrashLogs: Boolean = true,
    ) {
        /**
         * Each call creates its own executor. shutdown below still lets the queued task finish,
         * and then the thread ends.
         */
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // Support Type
            val hasPrioritySupport =
                (appBundlesMetadata?.isLoggedIn == true && appBundlesMetadata.hasActiveSubscription) || forcePrioritySupport

            // Priority applies when the user is logged in with an active subscription, or when it
            // is forced. The address is the override if non-blank, otherwise the built-in address,
            // but only for subscribers. A forced request with no override and no subscription
            // therefore gets null here.
            val prioritySupportEmail =
                overridePrioritySupportEmail.takeUnless { it.isNullOrBlank() } ?:
                (if (appBundlesMetadata?.isLoggedIn == true && appBundlesMetadata.hasActiveSubscription) PRIORITY_SUPPORT_EMAIL_APP_BUNDLES else null)

            // A null or blank priority address falls back to the normal email, even though the
            // subject still says Priority.
            val supportEmail = if (hasPrioritySupport && !prioritySupportEmail.isNullOrBlank())
                prioritySupportEmail else email

            val supportTitle =
                if (!hasPrioritySupport) "${metadata.appName} Support Android"
                else "${metadata.appName} Priority Support Android"

            // The same summary text goes into the message body and, with more detail, into the
            // attached file.
            val supportMetadata =
                getSupportMessageMetadata(context, metadata, appBundlesMetadata, hasPrioritySupport)
            val supportMessage =
                getSupportMessage(openingMessage, supportMetadata)

            val subjectAttachments = ArrayList<Uri>()
            // If writing the file fails, it returns null and the email is sent without it.
            val file = getSupportMetadataFile(context, supportMetadata, metadata.torveRelId, additionalMetadata)
            file?.let {
                subjectAttachments.add(
                    FileProvider.getUriForFile(context, MM_FileProvider.getAuthority(context), file)
                )
            }

            // saveLogs runs first, and the public logs file is attached only if it exists
            // afterwards.
            if (attachCrashLogs && LogPreferences.isLogsEnabled(context)) {
                MM_LogsHelper.saveLogs(context)
                val logsFile = LogsHandler.getInstance(context).getPublicLogsFile()
                if (logsFile != null && logsFile.exists()) {
                    subjectAttachments.add(
                        FileProvider.getUriForFile(context, MM_FileProvider.getAuthority(context), logsFile)
                    )
                }
            }

            // Caller-supplied URIs are added as given, after the summary file and logs.
            attachmentFilesList?.let { subjectAttachments.addAll(it) }

            // Without attachments, ACTION_SENDTO with a bare mailto: URI limits handlers to email
            // apps.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
                .putExtra(Intent.EXTRA_SUBJECT, supportTitle)
                .putExtra(Intent.EXTRA_TEXT, supportMessage)

            // With attachments, the intent becomes ACTION_SEND_MULTIPLE carrying EXTRA_STREAM. Its
            // data is cleared, and a mailto: selector keeps resolution limited to email apps.
            if (subjectAttachments.isNotEmpty()) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, subjectAttachments)
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                emailIntent.action = Intent.ACTION_SEND_MULTIPLE

                // Attachment file fix
                emailIntent.data = null

                // Set the data URI to target only email apps
                val selectorIntent = Intent(Intent.ACTION_SENDTO)
                selectorIntent.data = Uri.parse("mailto:")
                emailIntent.selector = selectorIntent
            }

            // Starting an activity is posted to the main looper rather than done on the worker
            // thread.
            Handler(Looper.getMainLooper()).post {
                val intent = Intent.createChooser(emailIntent, null)
                // A non-Activity context has no task to launch into, so it needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
        executor.shutdown()
    }

    /**
     * A null opening message becomes empty. Two "\n\n" appends put four newlines before the
     * summary.
     */
    private fun getSupportMessage(
        openingMessage: String?,
        supportMetadata: String,
    ) = StringBuilder(openingMessage ?: "").apply {
        append("\n\n")
        append("\n\n")
        append(supportMetadata)
    }.toString()

    private fun getSupportMessageMetadata(
        context: Context,
        metadata: MM_SupportMetadata,
        appBundlesMetadata: MM_SupportAppBundlesMetadata?,
        hasPrioritySupport: Boolean,
    ): String {
        // If the lookup fails, pInfo is null and the version line prints "null".
        val pInfo: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        // Lists are sorted before joining, so ["pro", "ads"] becomes "ads, pro". An empty join
        // result also falls back to "No".
        val purchases = metadata.inAppPurchases?.sorted()?.joinToString(", ")
            .takeUnless { it.isNullOrEmpty() } ?: "No"
        val subscriptions = metadata.activeSubscriptions?.sorted()?.joinToString(", ")
            .takeUnless { it.isNullOrEmpty() } ?: "No"

        return StringBuilder().apply {
            append("App ID: ")
            appendLine(context.packageName)
            append("Platform: Android ")
            append("${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}")
            appendLine()
            append("Device: ")
            append("${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine()
            append("App version: ")
            appendLine(pInfo?.versionName)
            append("IAP: ")
            appendLine(purchases)
            append("Subscriptions: ")
            append(subscriptions)
            appendAppBundles(appBundlesMetadata)
            appendPrioritySupport(hasPrioritySupport)
        }.toString()
    }

    /**
     * Adds a blank-line-separated block only when app bundle metadata was supplied.
     */
    private fun StringBuilder.appendAppBundles(appBundlesMetadata: MM_SupportAppBundlesMetadata?) {
        appBundlesMetadata?.let {
            appendLine()
            appendLine()
            appendLine("AppBundles Logged in: ${it.isLoggedIn}")
            append("AppBundles Active Subscription: ${it.hasActiveSubscription}")
        }
    }

    /**
     * Every call overwrites Metadata.txt in the app's private files directory.
     */
    private fun getSupportMetadataFile(
        context: Context,
        primaryMetadata: String,
        torveRelId: String?,
        additionalMetadata: String? = null,
    ): File? {
        val content = StringBuilder(primaryMetadata).apply {
            append("\n\n")
            // Display size appears only in the file, not in the message body.
            append("Display: ${getScreenResolution(context)}")

            // The ID line is added only for a non-null, non-empty torveRelId.
            if (!torveRelId.isNullOrEmpty()) {
                append("\n")
                append("Maple Media ID: ${torveRelId}")
            }

            if (!additionalMetadata.isNullOrEmpty()) {
                append("\n")
                append(additionalMetadata)
            }
        }
        return try {
            val metadataFile = File(context.filesDir, "Metadata.txt")
            val writer = FileWriter(metadataFile)
            writer.append(content.toString())
            writer.flush()
            writer.close()
            metadataFile
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The line is written only when the flag is true, so it always reads "Priority Support: true".
     */
    private fun StringBuilder.appendPrioritySupport(hasPrioritySupport: Boolean) {
        if (hasPrioritySupport) {
            appendLine()
            appendLine()
            append("Priority Support: $hasPrioritySupport")
        }
    }

    /**
     * getRealSize reports the full display in pixels, including any system bar areas, for example
     * "1080x2400".
     */
    @Suppress("DEPRECATION")
    private fun getScreenResolution(context: Context): String {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return "${size.x}x${size.y}"
    }
}
