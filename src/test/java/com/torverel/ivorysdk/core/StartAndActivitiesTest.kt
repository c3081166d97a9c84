/*
 * Checks how the SDK starts through its manifest provider and how it follows the host app's
 * activities. Each test calls startSdk, drives activities with Robolectric controllers and
 * compares the recorded system event names, in order, with those expected for launch, return from
 * background, recreation and orientation change. Only activities named in the whitelist meta-data
 * produce events.
 */
package com.torverel.ivorysdk.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.torverel.stubs.nativecore.NativeCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAndActivitiesTest : IvoryTestBase() {

    @Test
    fun providerStartsTheSdkFromTheManifestWhitelist() {
        // commit() writes synchronously, so the values are stored before the provider reads them
        // during startSdk.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("sound", true).putInt("level", 3).putLong("coins", 9L).putFloat("volume", .5f)
            .putString("name", "ada").putStringSet("tags", setOf("a")).commit()
        startSdk()
        assertSame(app, PlatformHelper.Instance.GetApplication())
        assertEquals(listOf(Ivory_Java.SystemEvents.IVORY_ApplicationInitialized), names())
        // The string set "tags" is absent: only the five scalar entries reach NativeCore.userData,
        // each named by its boxed Java type.
        assertEquals(mapOf("sound" to "Boolean", "level" to "Integer", "coins" to "Long", "volume" to "Float", "name" to "String"), NativeCore.userData)
        // Under Robolectric's default device configuration, the SDK is expected to report a phone
        // in portrait.
        assertEquals(PlatformHelper.DeviceType.Phone.ordinal, PlatformHelper.Instance.GetDeviceType())
        assertEquals(PlatformHelper.DeviceOrientationType.Portrait.ordinal, PlatformHelper.Instance.GetDeviceOrientationType())

        app.sendBroadcast(Intent("com.torverel.ivorysdk.SEND").putExtra("arguments", "{\"level\":3}"))
        // The broadcast is delivered only when the main looper runs, so idle() comes before the
        // payload is read.
        idle()
        // The arguments extra arrives as a string, so its quotes are escaped inside the payload
        // JSON.
        assertEquals("{\"action\":\"com.torverel.ivorysdk.SEND\",\"arguments\":\"{\\\"level\\\":3}\"}",
            payload(Ivory_Java.SystemEvents.CONSOLE_COMMAND_BroadcastWithArguments))
    }

    @Test
    fun missingWhitelistIsAClearError() {
        val error = runCatching { startSdk(whitelist = null) }.exceptionOrNull()
        // The provider's error may come wrapped, so the cause chain is walked to the first
        // throwable whose message names the missing key. If none does, cause ends as null and the
        // check fails with the outer error as its message.
        var cause = error
        while (cause != null && cause.message?.contains("ivory_activity_whitelist") != true) cause = cause.cause
        assertTrue("$error", cause is RuntimeException)
    }

    @Test
    fun whitelistedActivityIsTracked() {
        startSdk()
        // SplashActivity is not in the whitelist, so its full setup adds no event.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(listOf(Ivory_Java.SystemEvents.IVORY_ApplicationInitialized), names())

        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        assertSame(game.get(), PlatformHelper.Instance.GetActivity())
        // The launch sequence for a whitelisted activity taken through create, start, resume and
        // visibility, in this exact order.
        assertEquals(listOf(Ivory_Java.SystemEvents.IVORY_ApplicationInitialized,
            Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch, Ivory_Java.SystemEvents.PLATFORM_WINDOW_Created,
            Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillGainFocus, Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillShow,
            Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus, Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown), names())
        assertEquals("{\"name\":\"com.torverel.ivorysdk.core.GameActivity\"}", payload(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown))
    }

    @Test
    fun backgroundReturnAndRecreation() {
        startSdk()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        val seen = mutableListOf<String>()
        // Registered after setup, so the listener sees only the steps from pause onward.
        PlatformHelper.Instance.AddIvoryActivityLifecycleListener(object : PlatformHelper.IvoryActivityLifecycleListener {
            override fun OnActivityCreated(activity: Activity, bundle: Bundle?) { seen.add("created") }
            override fun OnActivityStarted(activity: Activity) { seen.add("started") }
            override fun OnActivityResumed(activity: Activity) { seen.add("resumed") }
            override fun OnActivityPaused(activity: Activity) { seen.add("paused") }
            override fun OnActivitySaveInstanceState(activity: Activity, bundle: Bundle) { seen.add("saved") }
            override fun OnActivityStopped(activity: Activity) { seen.add("stopped") }
            override fun OnActivityDestroyed(activity: Activity) { seen.add("destroyed") }
        })
        events.clear()
        game.pause().saveInstanceState(Bundle()).stop()
        // containsAll is used because pausing and stopping may emit other events besides the two
        // focus events.
        assertTrue(names().containsAll(listOf(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus, Ivory_Java.SystemEvents.PLATFORM_APPLICATION_LostFocus)))
        events.clear()
        game.restart().resume()
        assertEquals(listOf(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromBackground, Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillGainFocus,
            Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillShow, Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus,
            Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown), names())
        // The listener interface has no restart callback, so restart() shows up only as "started".
        assertEquals(listOf("paused", "saved", "stopped", "started", "resumed"), seen)

        events.clear()
        game.recreate()
        // The controller's get() now returns the new instance, which must have become the current
        // activity.
        assertSame(game.get(), PlatformHelper.Instance.GetActivity())
        assertFalse("a recreation is no launch", names().contains(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch))
        assertFalse(names().contains(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_LostFocus))
        assertFalse(names().contains(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus))
        // The destroyed instance leaves the list, so exactly one tracked activity remains.
        assertEquals(1, PlatformHelper.Instance.GetActivities().size)
    }

    @Test
    fun orientationChangeIsAnnouncedThenDeliveredAfterRecreation() {
        startSdk()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        events.clear()
        // "+land" changes the configuration, but the SDK is told only through the explicit
        // onConfigurationChanged call that follows.
        RuntimeEnvironment.setQualifiers("+land")
        app.onConfigurationChanged(app.resources.configuration)
        assertEquals(listOf(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange), names())
        // The orientation type already reads Landscape before the activity is recreated.
        assertEquals(PlatformHelper.DeviceOrientationType.Landscape.ordinal, PlatformHelper.Instance.GetDeviceOrientationType())
        game.recreate()
        // OrientationChanged arrives only after recreation, once a global layout pass is
        // dispatched on the new window.
        game.get().window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged, names().last())
    }
}
