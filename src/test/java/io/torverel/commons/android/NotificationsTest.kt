/*
 * Checks the push-notification helper: parsing a payload whose info field holds a JSON string,
 * posting it on a general channel, and opening a deep link from the click intent. Posting needs
 * the notification permission, which tests grant through the shadow application; a payload that
 * fails to parse yields null and posts nothing.
 */
package io.torverel.commons.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * The outer object's info value is itself JSON text, with title, body and click action under
     * notification and the link under data.
     */
    private val push = """{"info": "{\"notification\": {\"title\": \"Daily gift\", \"body\": \"Come back\", \"click_action\": \"OPEN_GIFT\"}, \"data\": {\"deeplink\": \"https://example.com/gift\"}}"}"""

    /**
     * Fixes the icon, color and a click intent aimed at FragmentActivity, so tests only vary the
     * payload and the id they later look up.
     */
    private fun show(json: String?, id: Int = 7) = MM_IvoryNotificationsHelper.showIvoryNotificationMessage(
        app, json, android.R.drawable.ic_dialog_info, Color.BLUE, Intent(app, FragmentActivity::class.java), id)

    @Test
    fun pushJsonIsShownAsNotificationWithClickExtras() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        show(push)
        val notification = shadowOf(notifications).getNotification(7)!!
        assertEquals("Daily gift", shadowOf(notification).contentTitle)
        assertEquals("Come back", shadowOf(notification).contentText)
        // The channel id is the app's package plus a suffix, and the channel carries the name
        // General.
        assertEquals("io.torverel.app.review.notification.channel.general", notification.channelId)
        assertEquals("General", notifications.getNotificationChannel(notification.channelId)!!.name)
        // The content intent's saved intent holds the click action and deep link as extras and
        // starts in a new task.
        val click = shadowOf(notification.contentIntent).savedIntent
        assertEquals("OPEN_GIFT", click.getStringExtra("click_action"))
        assertEquals("https://example.com/gift", click.getStringExtra("deeplink"))
        assertTrue(click.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun eachNotificationOpensItsOwnDeepLink() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val links = mapOf(31 to "game://harbor/collect", 32 to "game://packs/autumn")
        // Both notifications are posted before either is read, so the check shows that neither
        // click intent's link is overwritten by the other's.
        links.forEach { (id, link) -> show(push.replace("https://example.com/gift", link), id) }
        links.forEach { (id, link) ->
            val click = shadowOf(shadowOf(notifications).getNotification(id)!!.contentIntent).savedIntent
            assertEquals(link, click.getStringExtra("deeplink"))
        }
    }

    @Test
    fun nothingShownWithoutPermissionOrParsableJson() {
        // The permission is not granted yet, so nothing may be posted.
        show(push)
        assertEquals("no permission", 0, shadowOf(notifications).size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Null, empty, an object without info, and an info without a notification block all parse
        // to null and post nothing.
        for (bad in listOf(null, "", "{}", """{"info": "{\"data\": {}}"}""")) {
            assertNull(MM_IvoryNotificationsHelper.parseIvoryNotificationData(bad))
            show(bad)
        }
        assertEquals(0, shadowOf(notifications).size())

        // Only the title is given, so body, click action and link come back null.
        val bare = MM_IvoryNotificationsHelper.parseIvoryNotificationData("""{"info": "{\"notification\": {\"title\": \"Hi\"}}"}""")!!
        assertEquals(MM_IvoryNotificationsHelper.MM_IvoryNotificationData("Hi", null, null, null), bare)
    }

    @Test
    fun deepLinksOpenUnlessTheirSchemeIsIgnored() {
        val intent = MM_IvoryNotificationsHelper.getIvoryNotificationDeeplinkIntent(app, "https://example.com/gift")!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(MM_IvoryNotificationsHelper.getIvoryNotificationDeeplinkIntent(app, "trumpet://gift"))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val clicked = Intent().putExtra("deeplink", "https://example.com/gift")
        // Handling starts the view activity and removes the deeplink extra, so a second call on
        // the same intent returns false.
        assertTrue(MM_IvoryNotificationsHelper.handleIvoryNotificationDeeplink(activity, clicked))
        assertEquals("https://example.com/gift", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse("handled once", clicked.hasExtra("deeplink"))
        assertFalse(MM_IvoryNotificationsHelper.handleIvoryNotificationDeeplink(activity, clicked))

        val ignored = Intent().putExtra("deeplink", "trumpet://gift")
        // An ignored scheme is not consumed: the extra stays and no activity starts.
        assertFalse(MM_IvoryNotificationsHelper.handleIvoryNotificationDeeplink(activity, ignored))
        assertTrue(ignored.hasExtra("deeplink"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
