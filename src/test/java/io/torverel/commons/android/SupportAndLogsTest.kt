/*
 * Tests the support-email and crash-log helpers together: logs are enabled and written to
 * CrashLogs.txt in files storage, then attached with a metadata file to a chooser-wrapped email
 * through the library's FileProvider. The log file appears only after a delay, so tests poll it
 * with waitFor, and the chooser is read after idling the main looper. Setup and teardown reset the
 * state these helpers keep for the process, so each test starts with logs disabled and the default
 * crash handler.
 */
package io.torverel.commons.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import io.torverel.commons.android.logs.FileUtils
import io.torverel.commons.android.logs.LogPreferences
import io.torverel.commons.android.logs.LogsHandler
import io.torverel.commons.android.logs.MM_CrashHandler
import io.torverel.commons.android.logs.MM_LogsHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SupportAndLogsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val logsFile get() = File(context.filesDir, "CrashLogs.txt")

    @Before
    fun newLogsHandler() {
        // The handler and the file provider's roots are kept for the process; each test has a new application
        LogsHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds, and fails with an assertion if
     * the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Idles the main looper on every poll, because the chooser may start only after queued work;
     * returns the email intent wrapped in the chooser's EXTRA_INTENT.
     */
    private fun startedChooser(): Intent {
        var started: Intent? = null
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            started != null
        }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * The email text is expected to show gems under IAP and No for subscriptions, and the metadata
     * file to end with this ID.
     */
    private val metadata = MM_SupportHelper.MM_SupportMetadata("Star Quest", listOf("gems"), null, "u-42")

    @Test
    fun contactSupportSendsMetadataAndLogsThroughFileProvider() {
        MM_LogsHelper.setupCrashLogs(context, true)
        MM_LogsHelper.addLogMessage(context, "Game", "level 3 started")
        MM_LogsHelper.saveLogs(context)
        // Waiting for the write keeps the attachment step from racing it.
        waitFor { logsFile.exists() && logsFile.readText().contains("level 3") }

        MM_SupportHelper.contactSupport(context, "help@example.com", metadata)
        val email = startedChooser()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.action)
        assertArrayEquals(arrayOf("help@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Star Quest Support Android", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = email.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Reason for contacting support:"))
        assertTrue(text.contains("App ID: io.torverel.app.review\n"))
        assertTrue(text.contains("IAP: gems\nSubscriptions: No"))
        // The mailto selector limits matching to apps that handle email, while SEND_MULTIPLE
        // carries several attachments.
        assertEquals("mailto:", email.selector!!.dataString)

        val authority = "content://io.torverel.app.review.io.torverel.commons.android.library.fileprovider"
        val streams = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both files go out as content URIs of the library's authority: the metadata under the
        // files root, the log under the external_files root.
        assertEquals(listOf("$authority/files/Metadata.txt", "$authority/external_files/CrashLogs.txt"), streams.map { it.toString() })
        val metadataText = File(context.filesDir, "Metadata.txt").readText()
        assertTrue(metadataText.contains("Display: ") && metadataText.endsWith("ID: u-42"))
        // Reading the log back through the content resolver shows that the URI resolves to the
        // real file, with info lines tagged i/Game.
        assertTrue(context.contentResolver.openInputStream(streams[1])!!.reader().readText().contains("i/Game"))
    }

    @Test
    fun prioritySupportRouting() {
        // A logged-in user with an active subscription is routed to the priority address, with a
        // priority subject and two extra lines at the end of the text.
        MM_SupportHelper.contactSupport(context, "help@example.com", metadata,
            appBundlesMetadata = MM_SupportHelper.MM_SupportAppBundlesMetadata(isLoggedIn = true, hasActiveSubscription = true))
        val bundles = startedChooser()
        assertArrayEquals(arrayOf("priority@helpdesk.example"), bundles.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Star Quest Priority Support Android", bundles.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(bundles.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("AppBundles Active Subscription: true\n\nPriority Support: true"))
        // Logs were never enabled in this test, so only the metadata file is attached.
        assertEquals("logs off: only the metadata", 1, bundles.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)

        // Forcing priority changes the subject, but without an override address the mail still
        // goes to the regular one.
        MM_SupportHelper.contactSupport(context, "help@example.com", metadata, forcePrioritySupport = true)
        val forced = startedChooser()
        assertArrayEquals("no priority address to route to", arrayOf("help@example.com"), forced.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Star Quest Priority Support Android", forced.getStringExtra(Intent.EXTRA_SUBJECT))

        MM_SupportHelper.contactSupport(context, "help@example.com", metadata, forcePrioritySupport = true,
            overridePrioritySupportEmail = "vip@example.com")
        assertArrayEquals(arrayOf("vip@example.com"), startedChooser().getStringArrayExtra(Intent.EXTRA_EMAIL))

        MM_SupportHelper.contactSupport(context, "help@example.com", metadata,
            appBundlesMetadata = MM_SupportHelper.MM_SupportAppBundlesMetadata(isLoggedIn = true, hasActiveSubscription = false))
        assertArrayEquals(arrayOf("help@example.com"), startedChooser().getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun logsAreWrittenOnlyWhenEnabledAndCleared() {
        // Logging is not enabled yet, so this message is dropped; the later check that the file
        // lacks it confirms this.
        MM_LogsHelper.addLogMessage(context, "Game", "not logged")
        MM_LogsHelper.saveLogs(context)
        assertFalse(LogPreferences.isLogsEnabled(context))

        MM_LogsHelper.setupCrashLogs(context, true)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is MM_CrashHandler)
        MM_LogsHelper.addLogMessage(context, "Game", "level 3 started")
        MM_LogsHelper.addErrorLogMessage(context, "Game", "save failed", IllegalStateException("disk full"))
        MM_LogsHelper.saveLogs(context)
        waitFor { logsFile.exists() && logsFile.readText().contains("disk full") }
        val lines = logsFile.readText()
        assertFalse(lines.contains("not logged"))
        assertTrue(lines.contains(" i/Game "))
        // Error lines carry an ERROR tag and append the throwable's string form after the message.
        assertTrue(lines.contains(" ERROR/Game ") && lines.contains(": save failed: java.lang.IllegalStateException: disk full"))
        assertEquals(lines, LogsHandler.getInstance(context).getPublicLogsFile()!!.readText())

        MM_LogsHelper.clearLogs(context)
        // Deletion also happens after a delay, so this waits for the file to vanish.
        waitFor { !logsFile.exists() }
    }

    @Test
    fun crashHandlerLogsSavesAndHandsOn() {
        val handed = mutableListOf<Throwable>()
        MM_LogsHelper.setupCrashLogs(context, true) { _, t -> handed.add(t) }
        val crash = RuntimeException("boom")
        // Calling the installed handler directly stands in for a crash: the exception must reach
        // the handler passed above and its string form the log file.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), handed)
        waitFor { logsFile.exists() && logsFile.readText().contains("java.lang.RuntimeException: boom") }
    }

    @Test
    fun oversizedLogFileDropsItsFirstMegabyte() {
        val file = File(context.filesDir, "big.txt")
        // A repeating pattern, so the tail comparison below can tell which part of the file was
        // kept.
        val bytes = ByteArray(1_500_000) { (it % 251).toByte() }
        file.writeBytes(bytes)
        FileUtils.delete1MB(file)
        val kept = file.readBytes()
        // Expected to remove between 998,976 and 1,000,000 of the 1,500,000 bytes, leaving 500,000
        // to 501,024, and to keep exactly the original's tail.
        assertTrue(kept.size in 500_000..501_024)
        assertArrayEquals(bytes.copyOfRange(bytes.size - kept.size, bytes.size), kept)
    }
}
