/*
 * Exercises FirebaseModuleBridgeHelper the way the native core does, calling its private methods
 * by reflection, while AnalyticsSpy stands in for FirebaseAnalytics methods and records each call
 * as one line of text. Tests write consent values into NativeCore.consentStatus before a call, and
 * emitting CONSENTS_SdkConsentChanged makes the module apply them again. Messaging tests pass
 * intents through FcmBroadcastProcessor and the service it starts. Results that arrive on other
 * threads are awaited with waitFor on the recorded system events.
 */
package com.torverel.ivorysdk.firebase

import android.content.Intent
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.FirebaseMessaging
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.IvoryTestBase
import com.torverel.stubs.nativecore.NativeCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what the module hands to Firebase Analytics, whose state has no getters. */
@Implements(FirebaseAnalytics::class)
class AnalyticsSpy {
    companion object {
        /**
         * Shared by every test, so startFirebase clears it first. Each entry is one line, such as
         * "event level_start" or "collection true".
         */
        val calls = mutableListOf<String>()
    }

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // Appends the params sorted by key as "k=v" pairs, joined by commas after one leading
        // space. A null or empty bundle adds nothing, so {level=3, stars0=2} gives "event
        // level_won level=3,stars0=2".
        calls.add("event $name" + (params?.takeUnless { it.isEmpty }?.keySet()?.sorted()?.joinToString(",", " ") { "$it=${params.get(it)}" } ?: ""))
    }

    @Implementation
    fun setUserProperty(name: String, value: String?) { calls.add("property $name=$value") }

    @Implementation
    fun setUserId(id: String?) { calls.add("user $id") }

    @Implementation
    fun setConsent(consent: Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>) {
        // Enum keys sort by declaration order, so the recorded line does not depend on the map's
        // iteration order.
        calls.add("consent " + consent.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" })
    }

    @Implementation
    fun setAnalyticsCollectionEnabled(enabled: Boolean) { calls.add("collection $enabled") }
}

/**
 * Robolectric applies shadows only to instrumented classes, so the analytics package is listed
 * here for AnalyticsSpy to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.firebase.analytics"], shadows = [AnalyticsSpy::class])
class FirebaseModuleTest : IvoryTestBase() {

    /**
     * JUnit creates a new test instance for every test, so each test gets a fresh helper.
     */
    private val firebase = FirebaseModuleBridgeHelper()

    /** The native core reaches the module's private methods through JNI; here by reflection. */
    private fun call(name: String, vararg args: Any): Any? = FirebaseModuleBridgeHelper::class.java.declaredMethods
        .first { it.name == name && it.parameterCount == args.size && (args.isEmpty() || it.parameterTypes[0].kotlin.javaObjectType.isInstance(args[0])) }
        .apply { isAccessible = true }.invoke(firebase, *args)

    /**
     * Writes each status's ordinal into the slot at its category's ordinal, the form in which the
     * module reads consents back from NativeCore.
     */
    private fun consents(performance: Ivory_Java.ConsentStatus, targeting: Ivory_Java.ConsentStatus, functional: Ivory_Java.ConsentStatus) {
        NativeCore.consentStatus[Ivory_Java.ConsentCategory.Performance.ordinal] = performance.ordinal
        NativeCore.consentStatus[Ivory_Java.ConsentCategory.Targeting.ordinal] = targeting.ordinal
        NativeCore.consentStatus[Ivory_Java.ConsentCategory.Functional.ordinal] = functional.ordinal
    }

    @Before
    fun startFirebase() {
        AnalyticsSpy.calls.clear()
        startSdk()
        // The host app's part: its Firebase app, with plain local values
        FirebaseApp.clearInstancesForTest()
        // Firebase components need an initialized default app before they can be obtained.
        // Clearing the instances first keeps an app from an earlier test from carrying over.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
            .setApiKey("AIza" + "0".repeat(35)).setProjectId("local-test").setGcmSenderId("1234567890").build())
        // Drops the events of the SDK start, so each test sees only its own events.
        events.clear()
    }

    @Test
    fun analyticsFollowsConsentsAndLogsEvents() {
        consents(Ivory_Java.ConsentStatus.ConsentGiven, Ivory_Java.ConsentStatus.ConsentNotGiven, Ivory_Java.ConsentStatus.NotSet)
        // With Performance given and Targeting refused, analytics storage and collection are on,
        // all three ad consents are denied and personalized ads are off. Crashlytics collection is
        // on as well.
        assertEquals(true, call("Analytics_Initialize"))
        assertEquals(listOf("consent AD_STORAGE=DENIED,ANALYTICS_STORAGE=GRANTED,AD_USER_DATA=DENIED,AD_PERSONALIZATION=DENIED",
            "property allow_personalized_ads=false", "collection true"), AnalyticsSpy.calls)
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)

        AnalyticsSpy.calls.clear()
        consents(Ivory_Java.ConsentStatus.ConsentNotGiven, Ivory_Java.ConsentStatus.ConsentGiven, Ivory_Java.ConsentStatus.NotSet)
        // The consent-changed event makes the module apply consents again. Swapping the statuses
        // flips every value, which shows that analytics and Crashlytics follow Performance and the
        // ad values follow Targeting.
        NativeCore.emit(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, "")
        assertEquals(listOf("consent AD_STORAGE=GRANTED,ANALYTICS_STORAGE=DENIED,AD_USER_DATA=GRANTED,AD_PERSONALIZATION=GRANTED",
            "property allow_personalized_ads=true", "collection false"), AnalyticsSpy.calls)
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)

        AnalyticsSpy.calls.clear()
        call("SetUserId", "player-7")
        call("SetUserProperty", "vip", "yes")
        call("LogEvent", "level_start")
        // The nested "stats" object is flattened: its "stars" field arrives as stars0=2, next to
        // level=3.
        call("LogEvent", "level_won", """{"level": 3, "stats": {"stars": 2}}""")
        // The name is cut to its first 40 characters, ending at "past_fo", and "{}" adds no
        // params.
        call("LogEvent", "a_very_long_event_name_that_goes_past_forty_chars", "{}")
        assertEquals(listOf("user player-7", "property vip=yes", "event level_start", "event level_won level=3,stars0=2",
            "event a_very_long_event_name_that_goes_past_fo"), AnalyticsSpy.calls)
        // SetUserId also stores the id in the native core under "firebase_user_id".
        assertEquals("player-7", NativeCore.consentId("firebase_user_id"))
    }

    @Test
    fun lowConfigLeavesCollectionAlone() {
        consents(Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.NotSet)
        // With true, no Firebase call is made. With false and Performance NotSet, analytics
        // storage is granted and collection is turned on.
        assertEquals(true, call("Analytics_LoadConfig", true))
        assertEquals(emptyList<String>(), AnalyticsSpy.calls)
        assertEquals(true, call("Analytics_LoadConfig", false))
        assertEquals(listOf("consent ANALYTICS_STORAGE=GRANTED", "collection true"), AnalyticsSpy.calls)

        AnalyticsSpy.calls.clear()
        consents(Ivory_Java.ConsentStatus.ConsentNotGiven, Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.NotSet)
        // With Performance refused, LoadConfig(false) makes no call at all, so the earlier refusal
        // stays in force.
        call("Analytics_LoadConfig", false)
        assertEquals("refused consent is kept", emptyList<String>(), AnalyticsSpy.calls)
    }

    @Test
    fun trackedEventsAreMappedToFirebaseNames() {
        call("Analytics_Initialize")
        AnalyticsSpy.calls.clear()
        // The impression becomes ad_impression and its keys are mapped: ad_mediator to
        // ad_platform, adunit_id to ad_unit_name, ad_value to value and ad_currency to currency,
        // while ad_country keeps its name.
        call("LogTrackedEvent", Ivory_Java.SystemEvents.ADS_AD_ImpressionTracked,
            """{"ad_mediator": "MAX", "adunit_id": "unit-i", "ad_value": 0.5, "ad_currency": "USD", "ad_country": "US"}""")
        // The hyphen in the event name becomes an underscore.
        call("LogTrackedEvent", "sys_platform_url_open-failed", """{"url": "x"}""")
        // A payload that is not JSON produces no event at all.
        call("LogTrackedEvent", "bad", "not json")
        assertEquals(listOf("event ad_impression ad_country=US,ad_platform=MAX,ad_unit_name=unit-i,currency=USD,value=0.5",
            "event sys_platform_url_open_failed url=x"), AnalyticsSpy.calls)
    }

    @Test
    fun messagingTokenFailureTagsAndAutoInit() {
        consents(Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.ConsentGiven)
        // Messaging auto-init follows the Functional consent, and a later consent change turns it
        // off again.
        assertEquals(true, call("Notifications_Initialize"))
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        consents(Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.NotSet, Ivory_Java.ConsentStatus.ConsentNotGiven)
        NativeCore.emit(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, "")
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)

        call("Notifications_SetTag", "news")
        // GetToken is public, so it is called directly. In this setup the token fetch fails, and
        // the failure is reported as a settings-change failure naming Firebase.
        firebase.Notifications_GetToken()
        waitFor { names().contains(Ivory_Java.SystemEvents.NOTIFICATIONS_SettingsChangedFailed) }
        val failure = JSONObject(payload(Ivory_Java.SystemEvents.NOTIFICATIONS_SettingsChangedFailed))
        assertEquals("Firebase", failure.getString("name"))
        assertTrue(failure.getJSONArray("errors").getString(0).startsWith("Getting FCM registration token failed\n"))
    }

    /** As the library delivers a high-priority message or a token: it queues the intent and starts the service registered for it. */
    private fun delivered(intent: Intent): Intent {
        // FLAG_RECEIVER_FOREGROUND marks the intent as high priority. The processor queues it and
        // starts the registered service with it.
        FcmBroadcastProcessor(app).process(intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
        var started: Intent? = null
        waitFor {
            // Takes started services in turn until one targets IvoryFirebaseMessagingService; any
            // others taken on the way are dropped. generateSequence stops at the first null.
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == IvoryFirebaseMessagingService::class.java.name }
            started != null
        }
        // Never null here, because waitFor throws unless the condition held.
        return started!!
    }

    @Test
    fun messagingServiceHandsMessagesAndTokensToTheCore() {
        // The service handles each intent on the library's thread, then stops itself
        val service = Robolectric.buildService(IvoryFirebaseMessagingService::class.java,
            delivered(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply {
                // With "gcm.n.e" set, the gcm.n. title and body appear under "notification" in the
                // payload, while "campaign" stays under "data".
                putString("gcm.n.e", "1")
                putString("gcm.n.title", "Daily gift")
                putString("gcm.n.body", "Come back")
                putString("campaign", "winter")
            }))).create().startCommand(0, 1)
        waitFor { names().contains(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received) }
        val message = JSONObject(payload(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received))
        assertEquals("winter", message.getJSONObject("data").getString("campaign"))
        assertEquals("Daily gift", message.getJSONObject("notification").getString("title"))
        assertEquals("Come back", message.getJSONObject("notification").getString("body"))

        // The same service receives the token intent as start id 2. The token reaches the core and
        // is read back from the user profile.
        service.withIntent(delivered(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"))).startCommand(0, 2)
        waitFor { Ivory_Java.Instance.UserProfile.GetNotificationsToken() == "token-1" }
        service.destroy()
    }

    @Test
    fun remoteConfigDefaultsValuesAndCallbacks() {
        // Defaults come from the named resource and are applied asynchronously, hence the wait for
        // the first value.
        assertEquals(true, call("RemoteConfigs_Initialize", "remote_config_defaults"))
        waitFor { call("GetStringValue", "welcome_text") == "Welcome back" }
        assertEquals(25L, call("GetLongValue", "daily_bonus", 0L))
        assertEquals(true, call("GetBooleanValue", "event_enabled", false))
        assertEquals(1.5, call("GetDoubleValue", "coin_multiplier", 0.0))
        assertEquals("missing keys fall back to the caller's default", 7L, call("GetLongValue", "missing", 7L))
        assertEquals(true, call("GetBooleanValue", "missing", true))
        // "broken_number" holds a value that does not parse as a number, so the caller's default
        // is returned.
        assertEquals("a value that is no number falls back too", 3L, call("GetLongValue", "broken_number", 3L))

        call("DownloadAndCacheRemoteConfig")
        // In this setup the fetch fails, so DownloadFailed is emitted.
        waitFor { names().contains(Ivory_Java.SystemEvents.REMOTE_CONFIGS_DownloadFailed) }
        call("ApplyCachedRemoteConfig")
        waitFor { names().contains(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Applied) }
        // ApplyCachedRemoteConfig reports "false" as its payload, since no fetch succeeded that
        // could be applied.
        assertEquals("nothing new to apply", "false", payload(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Applied))
        events.clear()
        call("DownloadAndApplyRemoteConfig")
        waitFor { names().contains(Ivory_Java.SystemEvents.REMOTE_CONFIGS_ApplyFailed) }
        // After events.clear, the combined call emits exactly these two events, with the download
        // failure first.
        assertEquals(listOf(Ivory_Java.SystemEvents.REMOTE_CONFIGS_DownloadFailed, Ivory_Java.SystemEvents.REMOTE_CONFIGS_ApplyFailed), names())
    }
}
