/*
 * Turns a push message payload into a system notification and later opens the deep link it
 * carried. The JSON string is parsed into MM_IvoryNotificationData. The second
 * showIvoryNotificationMessage then checks notification permission, registers the package-scoped
 * channel, copies click_action and deeplink onto the caller's click intent as extras, and posts
 * the notification. When that activity starts, handleIvoryNotificationDeeplink reads the deeplink
 * extra back and builds a VIEW intent unless the scheme is ignored. It then removes the extra and
 * starts the intent.
 */
package io.torverel.commons.android

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import kotlin.jvm.JvmStatic

import org.json.JSONObject

object MM_IvoryNotificationsHelper {
    // Deep links with these schemes are not opened
    private val IGNORED_DEEP_LINKS_SCHEMAS = listOf(
        "trumpet",
    )

    /**
     * Posts nothing when the payload is null or blank, or when it lacks a parsable
     * info.notification object; otherwise it hands the parsed data to the overload below.
     */
    @JvmStatic
    @JvmOverloads
    fun showIvoryNotificationMessage(
        context: Context,
        messageDataJson: String?,
        @DrawableRes notificationSmallIconRes: Int,
        @ColorInt notificationColor: Int,
        notificationClickIntent: Intent,
        notificationId: Int = 1,
    ) {
        val notificationData = parseIvoryNotificationData(messageDataJson)
            ?: return

        showIvoryNotificationMessage(
            context = context,
            notificationData = notificationData,
            notificationSmallIconRes = notificationSmallIconRes,
            notificationColor = notificationColor,
            notificationClickIntent = notificationClickIntent,
            notificationId = notificationId,
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showIvoryNotificationMessage(
        context: Context,
        notificationData: MM_IvoryNotificationData,
        @DrawableRes notificationSmallIconRes: Int,
        @ColorInt notificationColor: Int,
        notificationClickIntent: Intent,
        notificationId: Int = 1,
    ) {
        val notificationManager = NotificationManagerCompat.from(context)

        // Only on Android 13 and later does a missing POST_NOTIFICATIONS grant or disabled
        // notifications stop the post; older versions skip both checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                || !notificationManager.areNotificationsEnabled()
            ) {
                return
            }
        }

        // Runs before every post because on Android 8 and later the builder's channel id must name
        // an existing channel for the notification to appear.
        createNotificationChannel(context)

        // The caller's intent is changed in place, so this flag and the extras below stay on it
        // after return.
        notificationClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (!notificationData.clickAction.isNullOrBlank()) {
            notificationClickIntent.putExtra("click_action", notificationData.clickAction)
        }
        if (!notificationData.deeplink.isNullOrBlank()) {
            notificationClickIntent.putExtra("deeplink", notificationData.deeplink)
        }

        // notificationId doubles as the request code, so posts with the same id share one
        // PendingIntent, and FLAG_UPDATE_CURRENT gives it the latest extras.
        val notificationPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            notificationClickIntent,
            MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT),
        )

        val notificationChannelId = getNotificationChannelId(context = context)

        // Title or body is null here when that key was missing from the payload.
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(notificationPendingIntent)
            .setSmallIcon(notificationSmallIconRes)
            .setColor(notificationColor)
            .setAutoCancel(true)

        // Reusing an id, 1 by default, replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Expects a string field info whose text is itself JSON; for example, info holding
     * {"notification":{"title":"Hi"}} gives title Hi and null body, click action and deeplink.
     */
    @JvmStatic
    fun parseIvoryNotificationData(
        messageDataJson: String?,
    ): MM_IvoryNotificationData? {
        if (messageDataJson.isNullOrBlank()) {
            return null
        }

        lateinit var notificationObject: JSONObject
        var dataObject: JSONObject?

        try {
            val messageData = JSONObject(messageDataJson)

            val rawInfo = messageData.getString("info")
            val info = JSONObject(rawInfo)
            notificationObject = info.getJSONObject("notification")
            // A missing or non-object data only leaves deeplink null; it does not fail the parse.
            dataObject = try {
                info.getJSONObject("data")
            } catch (ignore: Exception) {
                null
            }
        } catch (ignore: Exception) {
            return null
        }

        // Each key is read on its own, so one missing key does not drop the others.
        val title = try {
            notificationObject.getString("title")
        } catch (ignore: Exception) {
            null
        }

        val body = try {
            notificationObject.getString("body")
        } catch (ignore: Exception) {
            null
        }

        val clickAction = try {
            notificationObject.getString("click_action")
        } catch (ignore: Exception) {
            null
        }

        val deeplink = try {
            dataObject?.getString("deeplink")
        } catch (ignore: Exception) {
            null
        }

        return MM_IvoryNotificationData(
            title = title,
            body = body,
            clickAction = clickAction,
            deeplink = deeplink,
        )
    }

    @JvmStatic
    fun getIvoryNotificationDeeplinkIntent(context: Context, deeplink: String): Intent? {
        val intentData = Uri.parse(deeplink) ?: return null

        // A trumpet link yields null. A link with no scheme has a null scheme, which is not in the
        // list, so it still gets a VIEW intent.
        if (intentData.scheme !in IGNORED_DEEP_LINKS_SCHEMAS) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            // Starting an activity from a non-activity context needs a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            return  intent
        }

        return null
    }
    /**
     * Returns true only when a non-blank deeplink extra produced an intent that started without
     * throwing.
     */
    @JvmStatic
    fun handleIvoryNotificationDeeplink(context: Context, intent: Intent?): Boolean {
        val deeplink = intent?.getStringExtra("deeplink")

        if (deeplink.isNullOrBlank()) {
            return false
        }

        val deeplinkIntent = getIvoryNotificationDeeplinkIntent(context, deeplink) ?: return false

        // The extra is removed before the start is tried, so a second call on the same intent
        // returns false even if this start fails.
        intent?.removeExtra("deeplink")

        try {
            context.startActivity(deeplinkIntent)
        } catch (ignore: Exception) {
            return false
        }

        return true
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from Android 8, so nothing is done below it; re-creating an existing
        // id keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getNotificationChannelId(context),
                "General",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "General notifications"
            }

            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun getNotificationChannelId(context: Context): String {
        // Package a.b gives a.b.notification.channel.general, so each app using this code gets its
        // own channel.
        return context.packageName + ".notification.channel.general"
    }

    /**
     * Every field is nullable because parsing turns any missing key into null rather than failing.
     */
    data class MM_IvoryNotificationData(
        val title: String?,
        val body: String?,
        val clickAction: String?,
        val deeplink: String?,
    )
}
