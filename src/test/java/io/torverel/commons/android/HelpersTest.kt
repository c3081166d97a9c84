/*
 * Tests small Android helpers against Robolectric shadows rather than a device: the hourly
 * interstitial cap, dp conversion and tinting, status-bar height, connectivity, and PendingIntent
 * flags. The cap tests pass explicit millisecond timestamps, so the window logic is traced without
 * a clock.
 */
package io.torverel.commons.android

import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import io.torverel.app.review.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val minute = TimeUnit.MINUTES.toMillis(1)

    /**
     * Clears the singleton field by reflection before getInstance, so every call builds a cap
     * bound to the current application with the given hourly limit.
     */
    private fun cap(hourlyCap: Int): MM_HourlyInterstitialCap {
        // A process-wide singleton; each test has a new application
        MM_HourlyInterstitialCap::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return MM_HourlyInterstitialCap.getInstance(context).apply { setUp(hourlyCap) }
    }

    @Test
    fun hourlyCapCountsDisplaysOfTheLastHour() {
        val cap = cap(2)
        // Trace with a limit of 2: displays at 0 and 10 minutes; at 59 minutes both are inside the
        // hour, so no; at exactly 60 minutes the first has left the window, leaving one, so
        // another is allowed.
        val start = 1_700_000_000_000L
        assertTrue(cap.canDisplayInterstitial(start))
        cap.onInterstitialDisplayed(start)
        assertTrue(cap.canDisplayInterstitial(start + minute))
        cap.onInterstitialDisplayed(start + 10 * minute)
        assertFalse(cap.canDisplayInterstitial(start + 59 * minute))
        assertTrue(cap.canDisplayInterstitial(start + 60 * minute))
    }

    @Test
    fun hourlyCapDropsTheOldestDisplay() {
        val cap = cap(2)
        // Stored as a string set: these two read back newest first
        val start = 1_700_000_000_002L
        cap.onInterstitialDisplayed(start)
        cap.onInterstitialDisplayed(start + 30 * minute)
        cap.onInterstitialDisplayed(start + 70 * minute)
        assertFalse("two displays within the hour before", cap.canDisplayInterstitial(start + 80 * minute))
        assertTrue(cap.canDisplayInterstitial(start + 90 * minute))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun uiUtilsConvertTintAndReadStatusBar() {
        // xhdpi has a density of 2, so 10 dp is 20 px and 20 px converts back to 10 dp.
        assertEquals(20, MM_UiUtils.dpToPx(context, 10f))
        assertEquals(10f, MM_UiUtils.dpFromPx(context, 20f), 0f)

        // Expected: white leaves the drawable unfiltered, while another color adds a filter and
        // copies its alpha, 128 here, onto the drawable.
        assertNull(MM_UiUtils.getColoredDrawable(context, R.drawable.mm_pill, Color.WHITE)!!.colorFilter)
        val red = MM_UiUtils.getColoredDrawable(context, R.drawable.mm_pill, Color.argb(128, 255, 0, 0))!!
        assertNotNull(red.colorFilter)
        assertEquals(128, red.alpha)

        val image = ImageView(context)
        MM_UiUtils.tintImageView(image, Color.GREEN)
        assertEquals(Color.GREEN, image.imageTintList!!.defaultColor)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val heights = mutableListOf<Int>()
        // No insets have been dispatched yet, so the callback must wait; it fires once a
        // status-bar top inset of 300 arrives, and a later call reports the known height at once.
        MM_UiUtils.getStatusBarHeight(activity) { heights.add(it) }
        assertEquals("waits for the insets", emptyList<Int>(), heights)
        val content = activity.findViewById<android.view.View>(android.R.id.content)!!
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 300, 0, 0)).build())
        assertEquals(listOf(300), heights)
        MM_UiUtils.getStatusBarHeight(activity) { heights.add(it) }
        assertEquals("known now", listOf(300, 300), heights)
    }

    @Test
    fun onlineOnlyOverWifiOrCellular() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Wifi and cellular count as online, ethernet does not; each pass replaces the
        // capabilities of the active network.
        for ((transport, online) in listOf(NetworkCapabilities.TRANSPORT_WIFI to true,
                NetworkCapabilities.TRANSPORT_CELLULAR to true, NetworkCapabilities.TRANSPORT_ETHERNET to false)) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
            assertEquals(online, MM_ConnectionUtils.isOnline(context))
        }
        // With no active network at all, the helper must report offline.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(MM_ConnectionUtils.isOnline(context))
    }

    @Test
    fun pendingIntentFlagsGetMutability() {
        // By default the immutable flag is added to the given flags; passing true adds the mutable
        // flag instead, shown here on flags of 0.
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT))
        assertEquals(PendingIntent.FLAG_MUTABLE, MM_PendingIntentHelper.appendMutabilityFlag(0, true))
    }
}
