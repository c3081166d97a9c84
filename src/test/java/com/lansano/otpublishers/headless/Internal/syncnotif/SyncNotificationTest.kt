/*
 * Checks under Robolectric when SyncNotification shows its snackbar, by writing the SDK's shared
 * preferences by hand and finding the snackbar text in the activity's view tree. The flag
 * OT_SHOW_SYNC_NOTIFICATION drives the result: at 11 or 12 the snackbar shows and the flag is then
 * set to 10, while at 10 nothing shows. With multi-profile on, the values are expected to come
 * from the active profile's own preferences file rather than from the defaults.
 */
package com.lansano.otpublishers.headless.Internal.syncnotif

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SyncNotificationTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val defaults = activity.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE)
    private val mobileData = """{"ntfyConfigData": {"show": true, "duration": 4, "sync": {"text": "Syncing your choices"}, "complete": {"text": "Choices synced"}}}"""

    /**
     * Runs the looper after the call, so that a snackbar shown through posted work is on screen
     * before snackbar() looks for it.
     */
    private fun show() {
        SyncNotification().showSyncNotification(activity, OTConfiguration(), OTPublishersHeadlessSDK(activity))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the view tree depth first and returns the text of the first SnackbarLayout it finds,
     * or null when there is none.
     */
    private fun View.snackbarText(): String? = when {
        this is Snackbar.SnackbarLayout -> findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).snackbarText() }
        else -> null
    }

    private fun snackbar() = activity.window.decorView.snackbarText()

    @Test
    fun raisedFlagShowsTheSyncSnackbarOnceAndResetsIt() {
        defaults.edit().putString("OT_MOBILE_DATA", mobileData).putInt("OT_SHOW_SYNC_NOTIFICATION", 11).commit()
        show()
        assertEquals("Syncing your choices", snackbar())
        assertEquals(10, defaults.getInt("OT_SHOW_SYNC_NOTIFICATION", 0))
        // The snackbar posts the complete text half the duration after onShown; with the JSON's
        // duration of 4, the test expects that switch within 2 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Choices synced", snackbar())
    }

    @Test
    fun nothingShownAtTheDefaultFlagWithoutDurationOrWithBadData() {
        // Three cases, each expected to show nothing: the flag at 10, a zero duration with the
        // flag at 11, and data that is not JSON.
        defaults.edit().putString("OT_MOBILE_DATA", mobileData).putInt("OT_SHOW_SYNC_NOTIFICATION", 10).commit()
        show()
        assertNull(snackbar())

        defaults.edit().putString("OT_MOBILE_DATA", mobileData.replace("\"duration\": 4", "\"duration\": 0"))
            .putInt("OT_SHOW_SYNC_NOTIFICATION", 11).commit()
        show()
        assertNull(snackbar())

        defaults.edit().putString("OT_MOBILE_DATA", "{not json").commit()
        show()
        assertNull(snackbar())
        // Neither the zero-duration run nor the unreadable data lowered the flag, so it is reset
        // only when a snackbar is actually shown.
        assertEquals(11, defaults.getInt("OT_SHOW_SYNC_NOTIFICATION", 0))
    }

    @Test
    fun multiProfileReadsTheActiveProfile() {
        // Multi-profile is on and the active profile is "player-7". The default file's data is
        // expected not to serve as a fallback, so nothing shows while that profile has no data of
        // its own.
        defaults.edit().putBoolean("OT_ENABLE_MULTI_PROFILE", true).putString("OT_ACTIVE_PROFILE_ID", "player-7")
            .putString("OT_MOBILE_DATA", mobileData).putInt("OT_SHOW_SYNC_NOTIFICATION", 11).commit()
        show()
        assertNull("the profile has no data of its own", snackbar())

        val profile = activity.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_PROFILE_player-7", Context.MODE_PRIVATE)
        // The profile's flag starts at 12 and its UI mode is 101. After the snackbar shows, the
        // flag is 10 rather than 11, so it is set to 10 and not decremented, and the default
        // file's flag stays at 11.
        profile.edit().putString("OT_MOBILE_DATA", mobileData).putInt("OT_SHOW_SYNC_NOTIFICATION", 12).putInt("OT_UI_MODE_TYPE", 101).commit()
        show()
        assertEquals("Syncing your choices", snackbar())
        assertEquals(10, profile.getInt("OT_SHOW_SYNC_NOTIFICATION", 0))
        assertEquals(11, defaults.getInt("OT_SHOW_SYNC_NOTIFICATION", 0))
    }
}
