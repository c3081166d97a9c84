/*
 * Exercises the MAX ad bridge under Robolectric by calling its entry points through reflection,
 * the way the native core calls them, and then checking the system events, SDK settings and views
 * that result. Each test starts the SDK and a GameActivity, loads a JSON config and usually
 * initializes the module. It then clears the recorded events so that later checks see only what
 * the test itself triggers. Ad callbacks are fired directly on reference objects read from private
 * fields, and idle() is called wherever a load or retry has to finish before an assertion.
 * Consent, tokens and bidder parameters are seeded on the native-core stub, the platform helper or
 * the manifest before the module reads them.
 */
package com.torverel.ivorysdk.max

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AdSettings
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseTargetingData
import com.torverel.ivorysdk.core.AdModuleBridgeHelper
import com.torverel.ivorysdk.core.GameActivity
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.IvoryTestBase
import com.torverel.ivorysdk.core.PlatformHelper
import com.torverel.stubs.nativecore.NativeCore
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaxModuleTest : IvoryTestBase() {

    /**
     * One bridge instance per test; call() and field() reflect into it, and some tests also call
     * its public methods directly.
     */
    private val max = MAXAdModuleBridgeHelper()
    /**
     * Set by startGame or directly; the auto-position test pauses and destroys it so the banner
     * has to move to the next activity.
     */
    private lateinit var game: ActivityController<GameActivity>

    /** The native core reaches the module's methods through JNI; here by reflection. */
    private fun call(name: String, vararg args: Any?): Any? {
        // Searches the base AdModuleBridgeHelper before the concrete class, so a non-abstract base
        // method that matches is picked ahead of a subclass method.
        for (type in listOf(AdModuleBridgeHelper::class.java, max.javaClass)) {
            // An argument matches when it is null, is an instance of the parameter type, or the
            // parameter is primitive; boxed Float or Boolean values are never instances of a
            // primitive class, so a primitive parameter accepts any argument.
            val method = type.declaredMethods.firstOrNull { method ->
                method.name == name && method.parameterCount == args.size && !java.lang.reflect.Modifier.isAbstract(method.modifiers) &&
                    method.parameterTypes.zip(args).all { (parameter, arg) -> arg == null || parameter.isInstance(arg) || parameter.isPrimitive }
            }
            // isAccessible lets private and protected bridge methods be invoked, always on the max
            // instance.
            if (method != null) return method.apply { isAccessible = true }.invoke(max, *args)
        }
        // Reached only when neither class declares a non-abstract method with that name, arity and
        // compatible argument types.
        throw NoSuchMethodException(name)
    }

    /**
     * Reads a field that may be private by walking from the runtime class up through each
     * superclass, so fields declared on AdModuleBridgeHelper are found on a subclass instance; the
     * first class that declares the name wins.
     */
    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { return it.apply { isAccessible = true }.get(target) }
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }

    /**
     * config is the JSON handed to LoadConfig; with initialize false the test calls Initialize
     * itself so it can assert the startup events.
     */
    private fun startGame(config: String = "{}", initialize: Boolean = true) {
        startSdk()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        assertEquals(true, call("LoadConfig", config))
        if (initialize) {
            assertEquals(true, call("Initialize", "sdk-key"))
            idle()
        }
        // Drops the startup events so that name and payload checks see only what the test
        // triggers.
        events.clear()
    }

    /**
     * Loads one banner with the single ad unit "unit-<name>"; every per-unit argument is a
     * one-element array, so widths, heights, bidders and bidder params line up by index, e.g.
     * loadBanner("mrec", 300f, 250f) sends [unit-mrec], [300], [250], [null], [null].
     */
    private fun loadBanner(name: String, width: Float = 320f, height: Float = 50f, bidder: String? = null, bidderParams: String? = null) =
        call("LoadBanner", name, width, height, arrayOf("unit-$name"), floatArrayOf(width), floatArrayOf(height), arrayOf(bidder), arrayOf(bidderParams))
            as AdModuleBridgeHelper.BannerAdInstance

    /**
     * The MaxAdView is held as the banner container's first child; UnloadBanner removes it.
     */
    private fun bannerView(banner: AdModuleBridgeHelper.BannerAdInstance) = banner.getChildAt(0) as MaxAdView

    /**
     * Reads the reference object whose MAX callbacks the tests fire directly.
     */
    private fun interstitialReference(interstitial: Any) = field(interstitial, "_interstitialReference") as MAXInterstitialReference

    /**
     * Takes a banner and an interstitial through load, show, hide and their callbacks, checking
     * the events each step emits.
     */
    @Test
    fun placementsThroughTheModule() {
        startGame()
        val banner = loadBanner("main")
        idle()
        assertEquals("main", payload(Ivory_Java.SystemEvents.ADS_BANNER_Loaded))
        assertEquals(true, call("ShowBanner", banner))
        assertEquals(true, call("IsBannerShown", banner))
        assertEquals("main", payload(Ivory_Java.SystemEvents.ADS_BANNER_Shown))
        assertEquals(true, call("HideBanner", banner))
        assertEquals(false, call("IsBannerShown", banner))
        val bannerReference = field(banner, "_bannerReference") as MAXBannerReference
        // Expanded and collapsed callbacks map to the banner modal shown and hidden events, in
        // that order.
        bannerReference.onAdExpanded(null)
        bannerReference.onAdCollapsed(null)
        assertEquals("a tapped banner's full-screen modal", listOf(Ivory_Java.SystemEvents.ADS_BANNER_ModalShown, Ivory_Java.SystemEvents.ADS_BANNER_ModalHidden),
            names().filter { it.contains("modal") })

        val interstitial = call("LoadInterstitial", "unit-i", null, null)!!
        // Showing before the load finishes fails instead of queuing the show.
        assertEquals(false, call("ShowInterstitial", interstitial))
        idle()
        assertEquals("unit-i", payload(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded))
        assertEquals(true, call("IsInterstitialLoaded", interstitial))
        assertEquals(true, call("ShowInterstitial", interstitial))
        // Showing consumes the loaded ad, so it no longer counts as loaded.
        assertEquals(false, call("IsInterstitialLoaded", interstitial))
        interstitialReference(interstitial).onAdClicked(null)
        interstitialReference(interstitial).onAdHidden(null)
        assertTrue(names().containsAll(listOf(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_WillShow, Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Shown,
            Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Clicked, Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Hidden, Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loading)))
        assertFalse("a click is no expiry", names().contains(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Expired))
        // Hiding an interstitial starts a new load, and this idle lets that load finish.
        idle()
        assertEquals("reloaded after it was hidden", true, call("IsInterstitialLoaded", interstitial))
    }

    /**
     * A reload puts the banner back into loading and refuses a second reload until the first one
     * answers; exactly one Loading and one Loaded event follow.
     */
    @Test
    fun reloadedBannerReportsLoadingAndLoadsOnce() {
        startGame()
        val banner = loadBanner("main")
        idle()
        events.clear()
        assertEquals(true, call("ReloadBanner", banner))
        assertTrue(banner.IsLoading())
        assertFalse(banner.IsLoaded())
        assertEquals("a second reload waits for the answer", false, call("ReloadBanner", banner))
        idle()
        assertTrue(banner.IsLoaded())
        assertEquals(listOf(Ivory_Java.SystemEvents.ADS_BANNER_Loading, Ivory_Java.SystemEvents.ADS_BANNER_Loaded),
            names().filter { it.startsWith("sys_ads_banner") })
    }

    /**
     * Checks what Initialize sets on the AppLovin SDK, then the rewarded flow; the expected event
     * order puts the impression after Shown and before Rewarded.
     */
    @Test
    fun moduleInitializesServesRewardedVideosAndReportsRevenue() {
        startGame(initialize = false)
        assertEquals(true, call("Initialize", "sdk-key"))
        idle()
        assertEquals(listOf(Ivory_Java.SystemEvents.ADS_AD_MEDIATOR_SDK_Initialized), names())
        assertEquals("sdk-key", AppLovinSdk.getInstance(app).initializationConfiguration.sdkKey)
        assertTrue(NativeCore.AdModule.IsAdNetworkInitialized("AppLovin"))
        assertTrue("muted unless the config says otherwise", AppLovinSdk.getInstance(app).settings.muted)

        val rewarded = max.LoadRewardedVideo("unit-r") as MAXRewardedAdReference
        assertFalse(max.ShowRewardedVideo(rewarded))
        idle()
        assertTrue(max.IsRewardedVideoLoaded(rewarded))
        assertTrue(max.ShowRewardedVideo(rewarded))
        rewarded.onUserRewarded(null, MaxReward("coins", 5))
        rewarded.onAdHidden(null)
        assertEquals(listOf(Ivory_Java.SystemEvents.ADS_AD_MEDIATOR_SDK_Initialized, Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Loaded,
            Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_WillShow, Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Shown, Ivory_Java.SystemEvents.ADS_AD_ImpressionTracked,
            Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Rewarded, Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Hidden), names())
        // The reward payload carries the MaxReward label as currency_type together with its
        // amount.
        assertEquals("{\"currency_type\":\"coins\",\"amount\":5}", payload(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Rewarded))
        // The impression payload is JSON holding revenue in ad_value plus currency, mediator,
        // unit, source, format and country strings.
        val revenue = JSONObject(payload(Ivory_Java.SystemEvents.ADS_AD_ImpressionTracked))
        assertEquals(0.0, revenue.getDouble("ad_value"), 0.0)
        assertEquals(listOf("USD", "MAX", "unit-r", "AppLovin", "REWARDED", "US"),
            listOf("ad_currency", "ad_mediator", "adunit_id", "ad_source", "ad_format", "ad_country").map { revenue.getString(it) })
    }

    /**
     * Config keys switch mute, verbose logging and location collection, and the banner background
     * colour is built from ARGB fractions.
     */
    @Test
    fun configSetsMuteVerboseLocationAndBannerColour() {
        startGame("""{"mute_audio": false, "verbose_logging": true, "location_collection": true,
            "banner_background_color": {"a": 1, "r": 1, "g": 0, "b": 0}}""")
        assertFalse(AppLovinSdk.getInstance(app).settings.muted)
        assertTrue(AppLovinSdk.getInstance(app).settings.verboseLogging)
        assertTrue(Ivory_Java.Instance.UserProfile.IsDebugFlagActive("max_verbose_logging", false))
        assertEquals(0xFFFF0000.toInt(), MAXAdModuleBridgeHelper.ARGBtoColorInt(1f, 1f, 0f, 0f))
        // Each channel maps 0..1 onto 0..255; an alpha of 0.5 gives 0.5 × 255 = 127.5, which comes
        // out as 0x80 (128), not truncated to 0x7F.
        assertEquals(0x80FF0000.toInt(), MAXAdModuleBridgeHelper.ARGBtoColorInt(0.5f, 1f, 0f, 0f))
        // The configured red reaches the banner view as a ColorDrawable.
        assertEquals(0xFFFF0000.toInt(), (bannerView(loadBanner("main")).background as ColorDrawable).color)

        assertEquals("a bad value is logged, not fatal", true, call("LoadConfig", """{"mute_audio": "loud", "location_collection": false}"""))
        // Initializing again after the bad value leaves mute as the first config set it.
        assertTrue(call("Initialize", "sdk-key") as Boolean)
        assertFalse("kept", AppLovinSdk.getInstance(app).settings.muted)
    }

    /**
     * APS is configured at startup from manifest meta-data and config.
     */
    @Test
    fun apsIsSetUpFromTheManifestMetaData() {
        // The app id is read from the APSApplicationId meta-data entry; appKey is nulled first so
        // the assertion proves that startup set it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("APSApplicationId", "aps-app")
        AdRegistration.appKey = null
        startGame("""{"location_collection": true}""")
        assertEquals("aps-app", AdRegistration.appKey)
        assertEquals(DTBAdNetwork.MAX, AdRegistration.adNetworkInfo.network)
        assertArrayEquals(arrayOf("1.0", "2.0", "3.0"), AdRegistration.mraidVersions)
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy)
        // location_collection true also turns on APS geolocation.
        assertTrue(AdRegistration.geoLocation)
        assertTrue(NativeCore.AdModule.IsAdNetworkInitialized("AmazonPublisherServices"))
    }

    /**
     * Seeds the native-core stub with the Targeting consent status and the consent UI type, both
     * as enum ordinals, which the module reads when it pushes consent.
     */
    private fun consent(status: Ivory_Java.ConsentStatus, uiType: Ivory_Java.ConsentUIType) {
        NativeCore.consentStatus[Ivory_Java.ConsentCategory.Targeting.ordinal] = status.ordinal
        NativeCore.consentUIType = uiType.ordinal
    }

    /**
     * Returns every entry of a private SharedPreferences file, used to inspect what the network
     * SDK stubs stored.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).all

    /**
     * GDPR consent is pushed to every network at startup. A CPRA opt-out then arrives through
     * CONSENTS_SdkConsentChanged and switches each network to its opt-out settings. Unavailable
     * values reset HyprMX to unknown but leave the AppLovin do-not-sell flag as it was.
     */
    @Test
    fun consentIsPushedToEachNetwork() {
        consent(Ivory_Java.ConsentStatus.ConsentGiven, Ivory_Java.ConsentUIType.GDPR)
        startGame()
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertEquals(0, AdSettings.dataProcessingOptions.size)
        assertEquals(ConsentStatus.CONSENT_GIVEN, HyprMX.INSTANCE.consentStatus)
        assertEquals("BEHAVIORAL", prefs("chartboost_privacy")["gdpr"])
        assertEquals(true, IronSource.consent)
        assertEquals("true", prefs("unityads_metadata")["gdpr.consent"])

        consent(Ivory_Java.ConsentStatus.ConsentNotGiven, Ivory_Java.ConsentUIType.CPRA)
        // The stored US privacy string is forwarded unchanged to MobileFuse.
        PlatformHelper.Instance.SetPersistentData("IABUSPrivacy_String", "1YYN")
        // Emitting the event on the stub makes the module read consent again; idle lets it apply
        // the new values.
        NativeCore.emit(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, "")
        idle()
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
        assertArrayEquals(arrayOf("LDU"), AdSettings.dataProcessingOptions)
        assertEquals("OPT_OUT_SALE", prefs("chartboost_privacy")["us_privacy"])
        assertEquals("true", IronSource.metaData["do_not_sell"])
        assertEquals("false", prefs("unityads_metadata")["privacy.consent"])
        assertTrue(MobileFuse.privacyPreferences.doNotTrack)
        assertEquals("1YYN", MobileFuse.privacyPreferences.usPrivacyConsentString)

        consent(Ivory_Java.ConsentStatus.ValueUnavailable, Ivory_Java.ConsentUIType.ValueUnavailable)
        NativeCore.emit(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, "")
        idle()
        assertEquals(ConsentStatus.CONSENT_STATUS_UNKNOWN, HyprMX.INSTANCE.consentStatus)
        assertTrue("left as it was", AppLovinPrivacySettings.isDoNotSell(app))
    }

    /**
     * The token collections are reset before startup so the asserted keys can only come from the
     * module's own startup.
     */
    @Test
    fun adTokensReachAppLovinInMobiAndMobileFuse() {
        InMobiSdk.publisherProvidedUnifiedId = null
        MobileFuseTargetingData.extendedUserIds.clear()
        startGame()
        // The uid2 token is passed as an AppLovin extra parameter, empty in this setup.
        assertEquals("", AppLovinSdk.getInstance(app).settings.extraParameters["uid2_token"])
        assertEquals(setOf("live Ramp", "id5"), InMobiSdk.publisherProvidedUnifiedId.keys().asSequence().toSet())
        assertEquals(setOf("uidapi.com", "liveramp.com"), MobileFuseTargetingData.extendedUserIds.keys)
    }

    /**
     * A 300×250 size loads with the MREC format, and an APS banner receives a bid built from its
     * bidder params and reports Loaded once. An interstitial bidder keeps only the first answer it
     * gets.
     */
    @Test
    fun mrecFromItsSizeAndApsBidsLoadOnce() {
        startGame()
        assertEquals("MREC", field(bannerView(loadBanner("mrec", 300f, 250f)), "ad").let { (it as com.applovin.mediation.MaxAd).format.displayName })
        val banner = bannerView(loadBanner("aps", bidder = "AmazonPublisherServices", bidderParams = """{"width": 320, "height": 50, "slotUUID": "slot-b"}"""))
        idle()
        val bid = banner.localExtraParameters["amazon_ad_response"] as DTBAdResponse
        assertEquals(listOf(320, 50, "slot-b"), listOf(bid.sizes[0].width, bid.sizes[0].height, bid.sizes[0].slotUUID))
        // Events are recorded as name-payload pairs, so this counts Loaded events whose payload is
        // the banner name.
        assertEquals(1, events.count { it == Ivory_Java.SystemEvents.ADS_BANNER_Loaded to "aps" })

        val interstitial = MaxInterstitialAd("unit-i", game.get())
        val bidder = APSMAXInterstitialBidderHelper(MAXInterstitialReference(interstitial, max), true, "slot-v")
        // The failure arrives first and is stored as amazon_ad_error; the later success is
        // ignored, yet the ad still loads.
        bidder.onFailure(AdError("no fill"))
        bidder.onSuccess(null)
        assertEquals("no fill", (interstitial.localExtraParameters["amazon_ad_error"] as AdError).message)
        assertFalse("only the first answer loads", interstitial.localExtraParameters.containsKey("amazon_ad_response"))
        idle()
        assertTrue(interstitial.isReady)

        val video = MaxInterstitialAd("unit-v", game.get())
        // With the default device configuration the video bid is 320×480;
        // tabletsBidForLargerVideos gets 768×1024 on an 800×1280dp screen.
        APSMAXInterstitialBidderHelper(MAXInterstitialReference(video, max), true, "slot-v").LoadBidderAd()
        idle()
        assertEquals("a phone's video size", 320 to 480, (video.localExtraParameters["amazon_ad_response"] as DTBAdResponse).sizes[0].let { it.width to it.height })
    }

    /**
     * The qualifiers give an 800dp by 1280dp screen, which the bidder sizes as a tablet.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun tabletsBidForLargerVideos() {
        startGame()
        val video = MaxInterstitialAd("unit-v", game.get())
        APSMAXInterstitialBidderHelper(MAXInterstitialReference(video, max), true, "slot-v").LoadBidderAd()
        idle()
        assertEquals(768 to 1024, (video.localExtraParameters["amazon_ad_response"] as DTBAdResponse).sizes[0].let { it.width to it.height })
    }

    /**
     * Seven failures in a row schedule seven reloads. The looper advances cumulatively to 2, 4, 8,
     * 16, 32, 63 and 64 seconds. Reloads land by 2, 4, 8, 16 and 32 s, none come between 32 and 63
     * s, and the last two both land by 64 s. So each delay doubles the one before, and the sixth
     * and seventh are both 64 s.
     */
    @Test
    fun failedInterstitialsRetryWithGrowingDelays() {
        startGame()
        val interstitial = call("LoadInterstitial", "unit-i", null, null)!!
        idle()
        val reference = interstitialReference(interstitial)
        repeat(7) { reference.onAdLoadFailed("unit-i", MaxError("no fill")) }
        // Counts Loading events, one for each reload started.
        val reloads = { events.count { it.first == Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loading } }
        val looper = shadowOf(Looper.getMainLooper())
        for ((seconds, expected) in listOf(2L to 1, 2L to 2, 4L to 3, 8L to 4, 16L to 5, 31L to 5, 1L to 7)) {
            looper.idleFor(Duration.ofSeconds(seconds))
            assertEquals("after ${seconds}s more", expected, reloads())
        }
    }

    /**
     * Auto-position moves the banner into the activity's content view, centred horizontally at the
     * bottom, and follows it to the next activity that is set up.
     */
    @Test
    fun autoPositionedBannerFollowsTheActivity() {
        startGame()
        val banner = loadBanner("main")
        idle()
        assertEquals(true, call("EnableBannerAutoPosition", banner))
        val content = game.get().findViewById<ViewGroup>(android.R.id.content)!!
        assertSame(content, banner.parent)
        assertEquals(true, call("IsBannerAutoPositionEnabled", banner))
        val params = banner.layoutParams as FrameLayout.LayoutParams
        val density = game.get().resources.displayMetrics.density
        // Margins are worked out in dp and converted back; for content 400dp wide and 600dp tall
        // at density 1, left = (400 − 320) / 2 = 40 and top = 600 − 50 = 550.
        assertEquals(((content.width / density - 320) / 2 * density).toInt(), params.leftMargin)
        assertEquals(((content.height / density - 50) * density).toInt(), params.topMargin)

        // Destroying the activity and setting up a new one must re-parent the banner with no
        // further call.
        game.pause().stop().destroy()
        val next = Robolectric.buildActivity(GameActivity::class.java).setup()
        idle()
        assertSame("moved to the resumed activity", next.get().findViewById<ViewGroup>(android.R.id.content)!!, banner.parent)

        call("DisableBannerAutoPosition", banner)
        // Disabling auto-position detaches the banner from any parent.
        assertNull(banner.parent)
        assertEquals(false, call("IsBannerAutoPositionEnabled", banner))
    }

    /**
     * With no activity yet, creating the MAX reference is put off until one is set up, after which
     * the ad loads. Unloading then silences late callbacks and stops the banner's refresh.
     */
    @Test
    fun interstitialWaitsForAnActivityAndUnloads() {
        startSdk()
        val interstitial = call("LoadInterstitial", "unit-i", null, null)!!
        assertNull("no activity yet", field(interstitial, "_interstitialReference"))
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        idle()
        assertEquals(true, call("IsInterstitialLoaded", interstitial))

        val reference = interstitialReference(interstitial)
        call("UnloadInterstitial", interstitial)
        assertFalse(reference.GetInterstitialAd().isReady)
        events.clear()
        // A late load callback after the unload must emit nothing.
        reference.onAdLoaded(null)
        assertEquals("an unloaded interstitial reports nothing", emptyList<String>(), names())

        val banner = loadBanner("main")
        val view = bannerView(banner)
        call("UnloadBanner", banner)
        // Unloading removes the MaxAdView from the container and turns off its auto-refresh, so no
        // Loaded event follows.
        assertEquals(0, banner.childCount)
        idle()
        assertFalse(names().contains(Ivory_Java.SystemEvents.ADS_BANNER_Loaded))
        assertFalse(view.autoRefresh)
    }
}
