/*
 * Tests the OneTrust consent bridge by calling its private JNI entry points through reflection and
 * checking system events, native-core calls, persisted data and private fields. Before each test
 * the SDK and a GameActivity are started; then LoadConfig and Initialize run, and the test waits
 * until startup reports success or failure. Consent choices are made by clicking buttons on the
 * latest AlertDialog, and statuses come back as ordinals that are mapped to Ivory_Java enums.
 * Debug geo codes, legacy consent and the last UI type are seeded through PlatformHelper
 * persistent data before start.
 */
package com.torverel.ivorysdk.onetrust

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams
import com.torverel.ivorysdk.core.GameActivity
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.IvoryTestBase
import com.torverel.ivorysdk.core.PlatformHelper
import com.torverel.stubs.nativecore.NativeCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OneTrustModuleTest : IvoryTestBase() {

    private val oneTrust = OneTrustModuleBridgeHelper()

    /** The native core reaches the module's private methods through JNI; here by reflection. */
    private fun call(name: String, vararg args: Any): Any? = OneTrustModuleBridgeHelper::class.java.declaredMethods
        .first { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }.invoke(oneTrust, *args)

    /**
     * Builds a config JSON with every key the tests rely on; extra is inserted just before the
     * closing brace, so it must start with a comma, and domainData points the offline domain data
     * at another asset.
     */
    private fun config(extra: String = "", domainData: String = "onetrust/domain.json") = """{"storage_location": "cdn.example.invalid",
        "prod_domain_identifier": "prod-id", "dev_domain_identifier": "dev-id", "offline_domain_data_path": "$domainData",
        "offline_iab_vendors_path": "onetrust/iab.json", "offline_google_vendors_path": "onetrust/google.json",
        "debug_locations": [{"name": "California", "country_code": "us", "region_code": "ca"}] $extra}"""

    /**
     * The bridge takes the category ordinal and returns the status as an int ordinal.
     */
    private fun status(category: Ivory_Java.ConsentCategory) = Ivory_Java.ConsentStatus.values()[call("GetUserConsentStatus", category.ordinal) as Int]

    private fun uiType() = Ivory_Java.ConsentUIType.values()[call("GetConsentUIType") as Int]

    /**
     * Either startup outcome ends the wait, so a failing start still returns.
     */
    private fun waitForStart() = waitFor {
        names().any { it == Ivory_Java.SystemEvents.CONSENTS_Initialized || it == Ivory_Java.SystemEvents.CONSENTS_InitializeFailed }
    }

    /**
     * LoadConfig and Initialize must both return true even when startup later fails; a failure
     * shows up only as an event.
     */
    private fun start(config: String = config()) {
        assertEquals(true, call("LoadConfig", config))
        assertEquals(true, call("Initialize"))
        waitForStart()
    }

    /**
     * Consent UIs show up as AlertDialogs in these tests; this takes the one shown most recently.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs before each test so the module always has an activity; startup events are cleared
     * afterwards.
     */
    @Before
    fun startGame() {
        startSdk()
        Robolectric.buildActivity(GameActivity::class.java).setup()
        events.clear()
    }

    /**
     * Startup emits a country update and then Initialized, and picks GDPR for the default place.
     * Accepting through the positive button gives consent for Targeting, logs the analytics calls
     * in order and fills the web-view consent script.
     */
    @Test
    fun consentModuleStartsShowsItsUiAndAnswersStatus() {
        start()
        assertEquals(listOf(Ivory_Java.SystemEvents.USER_PROFILE_CountryUpdated, Ivory_Java.SystemEvents.CONSENTS_Initialized), names())
        assertEquals(Ivory_Java.ConsentUIType.GDPR, uiType())
        assertEquals(Ivory_Java.ConsentStatus.NotSet, status(Ivory_Java.ConsentCategory.Targeting))

        assertEquals(true, call("ShowConsentUI"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Ivory_Java.ConsentStatus.ConsentGiven, status(Ivory_Java.ConsentCategory.Targeting))
        assertTrue(names().containsAll(listOf(Ivory_Java.SystemEvents.CONSENTS_CONSENT_UI_Shown, Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged,
            Ivory_Java.SystemEvents.CONSENTS_CONSENT_UI_Hidden)))
        assertEquals(listOf("Analytics.LogEvent(sys_consents_ui_shown, {\"responseCode\":101})", "Analytics.LogEvent(sys_consents_ui_accept-all)",
            "Analytics.LogEvent(sys_consents_ui_hidden)"), NativeCore.calls)
        assertEquals("javascript:(function(){window.OTExternalConsent=\"C0001:1,C0002:1,C0003:1,C0004:1,C0005:1\";})();", call("GetConsentJSForWebView"))

        assertEquals(true, call("ShowDetailedConsentUI"))
        // The detailed UI's negative button rejects all, which shows up in the Performance status.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(Ivory_Java.ConsentStatus.ConsentNotGiven, status(Ivory_Java.ConsentCategory.Performance))
        assertTrue(NativeCore.calls.contains("Analytics.LogEvent(sys_consents_detailed_ui_reject-all)"))
        assertEquals("consent saved: no banner", false, call("TryShowConsentUI"))
    }

    /**
     * LoadConfig rejects a config that lacks required keys; when absent, language_code falls back
     * to the device language and the sync key stays null.
     */
    @Test
    fun configKeysRequiredAndOptional() {
        assertEquals(false, call("LoadConfig", """{"storage_location": "x"}"""))
        assertEquals(true, call("LoadConfig", config()))
        assertEquals(PlatformHelper.Instance.GetDeviceLanguageCode(), field("_languageCode"))
        assertNull(field("_syncProfileAuthPublicKey"))
        assertEquals(true, call("LoadConfig", config(""", "language_code": "fr", "sync_profile_auth_public_key": "secret"""")))
        assertEquals("fr", field("_languageCode"))
        assertEquals("secret", field("_syncProfileAuthPublicKey"))
    }

    private fun field(name: String) = OneTrustModuleBridgeHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.get(oneTrust)

    /**
     * Persisted debug country and region codes override the detected place: us/ca gives CPRA, and
     * the UI type is stored for the next run.
     */
    @Test
    fun debugGeoSimulatesThePlace() {
        PlatformHelper.Instance.SetPersistentData("debug_ot_country_code", "us")
        PlatformHelper.Instance.SetPersistentData("debug_ot_region_code", "ca")
        start()
        assertEquals(Ivory_Java.ConsentUIType.CPRA, uiType())
        assertEquals(Ivory_Java.ConsentUIType.CPRA.ordinal, PlatformHelper.Instance.GetPersistentData("last_consent_ui_type", -1))
        assertEquals("us", Ivory_Java.Instance.UserProfile.GetCountryCode())
        assertEquals("ca", Ivory_Java.Instance.UserProfile.GetRegionCode())
    }

    /**
     * With a user id set, startup turns on profile sync using a JWT whose subject is that id,
     * HMAC256-signed with the configured key.
     */
    @Test
    fun signedInUserSyncsTheirProfileWithASignedToken() {
        Ivory_Java.AnalyticsHelper.SetUserId("player-7", "")
        start(config(""", "sync_profile_auth_public_key": "secret""""))
        val sync = (field("_sdkParams") as OTSdkParams).profileSyncParams
        assertEquals("player-7", sync.identifier)
        assertEquals("true", sync.syncProfile)
        assertEquals("player-7", JWT.require(Algorithm.HMAC256("secret")).build().verify(sync.syncProfileAuth).subject)
        // Startup still succeeds with profile sync on.
        assertEquals(Ivory_Java.SystemEvents.CONSENTS_Initialized, names().last())
    }

    /**
     * A missing and an unreadable offline domain file both log the same warning and end in
     * InitializeFailed; the failure payload names the domain id and ends with the response code.
     */
    @Test
    fun offlineDataMissingOrUnreadableWarnsAndStartFails() {
        start(config(domainData = "onetrust/none.json"))
        assertEquals(listOf("Debug.AddWarning(OneTrust : Error setting offline data)"), NativeCore.calls.filter { it.startsWith("Debug.AddWarning") })
        val failure = payload(Ivory_Java.SystemEvents.CONSENTS_InitializeFailed)
        assertTrue(failure.startsWith("No domain data for prod-id") && failure.endsWith("\nresponseCode:1"))
        assertEquals(Ivory_Java.ConsentUIType.ValueUnavailable, uiType())

        // Clears both logs so the second start is judged on its own output alone.
        NativeCore.calls.clear()
        events.clear()
        start(config(domainData = "onetrust/broken.json"))
        assertTrue(NativeCore.calls.contains("Debug.AddWarning(OneTrust : Error setting offline data)"))
        assertEquals(Ivory_Java.SystemEvents.CONSENTS_InitializeFailed, names().last())
    }

    /**
     * A stored legacy GDPR consent becomes ConsentGiven for SocialMedia, and a persisted flag
     * records that the transfer happened so it is not repeated.
     */
    @Test
    fun legacyConsentIsTransferredOnce() {
        PlatformHelper.Instance.SetPersistentData("has_gdpr_consent", true)
        start()
        assertEquals(Ivory_Java.ConsentStatus.ConsentGiven, status(Ivory_Java.ConsentCategory.SocialMedia))
        assertTrue(PlatformHelper.Instance.GetPersistentData("ivory_ot_check_consent_transfer", false))
        assertEquals(1, names().count { it == Ivory_Java.SystemEvents.CONSENTS_Initialized })
    }

    /**
     * Before start every status is ValueUnavailable, and the UI type is read from the value
     * persisted by the last run.
     */
    @Test
    fun statusUnavailableBeforeStartAndUiTypeFromTheLastRun() {
        assertEquals(Ivory_Java.ConsentStatus.ValueUnavailable, status(Ivory_Java.ConsentCategory.Targeting))
        PlatformHelper.Instance.SetPersistentData("last_consent_ui_type", Ivory_Java.ConsentUIType.CPRA.ordinal)
        assertEquals(Ivory_Java.ConsentUIType.CPRA, uiType())
        start()
        assertEquals("no legacy consent: nothing saved", Ivory_Java.ConsentStatus.NotSet, status(Ivory_Java.ConsentCategory.Functional))
        assertEquals(Ivory_Java.ConsentStatus.ValueUnavailable, status(Ivory_Java.ConsentCategory.ValueUnavailable))
        // With nothing saved yet, the banner is shown.
        assertEquals(true, call("TryShowConsentUI"))
    }

    /**
     * Each consent listener callback is logged as an analytics event with its arguments as JSON;
     * the two vendor overloads use different key names, and the purpose and SDK callbacks share
     * one event name.
     */
    @Test
    fun listenerEventsAreLoggedWithTheirJson() {
        oneTrust.onVendorListVendorConsentChanged("v1", 1)
        oneTrust.onVendorListVendorConsentChanged("IAB", "v2", 0)
        oneTrust.onPreferenceCenterPurposeConsentChanged("C0002", 1)
        oneTrust.onSdkListSdkConsentChanged("sdk-9", 0)
        assertEquals(listOf("Analytics.LogEvent(sys_consents_vendor-consent-changed, {\"vendorID\":\"v1\",\"consentStatus\":1})",
            "Analytics.LogEvent(sys_consents_vendor-consent-changed, {\"vendorListMode\":\"IAB\",\"vendorId\":\"v2\",\"consentStatus\":0})",
            "Analytics.LogEvent(sys_consents_sdk-consent-changed, {\"purposeId\":\"C0002\",\"consentStatus\":1})",
            "Analytics.LogEvent(sys_consents_sdk-consent-changed, {\"sdkId\":\"sdk-9\",\"consentStatus\":0})"), NativeCore.calls)
        // Only one system event results from the four callbacks.
        assertEquals(listOf(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged), names())
    }
}
