/*
 * Checks PlatformHelper's persistent data, files, device and app info and intent handling, along
 * with JSONHelper's conversions, analytics logging, the Java system event listeners and the
 * Product constructor. Each test starts the SDK and then clears the recorded events, so it sees
 * only what it causes. Values written through the helper are read back and, where the storage
 * format matters, compared with what is on disk or in the default shared preferences. Event
 * payloads are parsed as JSON to check how they are nested.
 */
package com.torverel.ivorysdk.core

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.torverel.stubs.nativecore.NativeCore
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DataAndInfoTest : IvoryTestBase() {

    private val helper = PlatformHelper.Instance

    @Before
    fun start() {
        // Events are cleared after start-up, so that start-up events do not appear in any test's
        // checks.
        startSdk()
        events.clear()
    }

    @Test
    fun persistentDataOfEveryTypeWithDoublesAsRawBits() {
        helper.SetPersistentData("sound", true)
        helper.SetPersistentData("level", 3)
        // 9,000,000,000 is beyond Int's range, so this checks that a Long keeps all its bits.
        helper.SetPersistentData("coins", 9_000_000_000L)
        helper.SetPersistentData("volume", 0.5f)
        helper.SetPersistentData("ratio", 1.0)
        helper.SetPersistentData("name", "ada")
        assertEquals(true, helper.GetPersistentData("sound", false))
        assertEquals(3, helper.GetPersistentData("level", 0))
        assertEquals(9_000_000_000L, helper.GetPersistentData("coins", 0L))
        assertEquals(0.5f, helper.GetPersistentData("volume", 0f), 0f)
        assertEquals(1.0, helper.GetPersistentData("ratio", 0.0), 0.0)
        // A double is stored as the long holding its IEEE 754 bits under the same key: 1.0 is
        // stored as 0x3FF0000000000000.
        assertEquals(0x3FF0000000000000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("ratio", 0))
        assertEquals("ada", helper.GetPersistentData("name", ""))
        // A missing key returns the default passed in, here 2.5.
        assertEquals(2.5, helper.GetPersistentData("missing", 2.5), 0.0)

        helper.SetPersistentData("level", "three")
        // Writing a String to a key that held an Int replaces the value, so reading it with an Int
        // default now gives that default, 7.
        assertEquals("another type replaces the value", 7, helper.GetPersistentData("level", 7))
        assertEquals("three", helper.GetPersistentData("level", ""))

        // DeletePersistentData returns true only when a value was removed; a second delete of the
        // same key returns false.
        assertTrue(helper.DeletePersistentData("level"))
        assertFalse(helper.HasPersistentData("level"))
        assertFalse(helper.DeletePersistentData("level"))
    }

    @Test
    fun filesInTheIvoryDirectory() {
        val dir = helper.GetIvoryDirectory()
        // Both directories end with a slash, so callers append relative paths directly, as with
        // "saves/slot.txt", and that save is expected to succeed without the saves directory being
        // created first.
        assertEquals(app.filesDir.path + "/ivory/", dir)
        assertEquals(app.filesDir.path + "/", helper.GetApplicationRootDirectory())
        // The non-ASCII character checks that text survives the save and load round trip
        // unchanged.
        helper.SaveTextFile(dir + "saves/slot.txt", "héllo")
        assertTrue(helper.FileExists(dir + "saves/slot.txt"))
        assertEquals("héllo", helper.LoadTextFile(dir + "saves/slot.txt"))
        // Writing binary data over the text file replaces its whole content.
        helper.SaveBinaryFile(dir + "saves/slot.txt", byteArrayOf(1, 2, 3))
        assertArrayEquals("overwritten", byteArrayOf(1, 2, 3), helper.LoadBinaryFile(dir + "saves/slot.txt"))

        helper.SaveBinaryFile(dir + "empty.bin", ByteArray(0))
        assertArrayEquals(ByteArray(0), helper.LoadBinaryFile(dir + "empty.bin"))
        // On a missing file, LoadBinaryFile returns null but LoadTextFile returns an empty string,
        // so only the binary form tells a missing file from an empty one.
        assertNull("a failed read is null, unlike an empty file", helper.LoadBinaryFile(dir + "none.bin"))
        assertEquals("", helper.LoadTextFile(dir + "none.bin"))

        helper.DeleteFile(dir + "saves/slot.txt")
        assertFalse(File(dir + "saves/slot.txt").exists())
    }

    @Test
    fun deviceAndAppInfo() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.versionName = "2.1.0"
        info.versionCode = 210
        Locale.setDefault(Locale.US)
        // The version is versionName followed by versionCode in parentheses: "2.1.0" and 210 give
        // "2.1.0(210)".
        assertEquals("2.1.0(210)", helper.GetApplicationVersion())
        assertEquals("io.torverel.app.review", helper.GetApplicationDomainIdentifier())
        // Codes are lower case: Locale.US has the country "US", expected here as "us".
        assertEquals("us", helper.GetDeviceCountryCode())
        assertEquals("en", helper.GetDeviceLanguageCode())
        assertEquals(android.os.Build.VERSION.RELEASE, helper.GetDeviceOSVersion())
        assertEquals(TimeZone.getDefault().id, helper.GetTimezone())
        // The expected Base64 of "hi" ends with a newline, which callers have to strip if they
        // need bare text.
        assertEquals("aGk=\n", helper.Base64Encode("hi"))
        // With no tracking identifier, the identifier is an empty string and consent is false.
        assertEquals("", helper.GetAppTrackingIdentifier())
        assertFalse(helper.HasAppTrackingConsent())
        // The vendor identifier is expected to be read from the user profile's "google_idfv"
        // string.
        Ivory_Java.Instance.UserProfile.SetString("google_idfv", "idfv-1")
        assertEquals("idfv-1", helper.GetVendorIdentifier())
    }

    @Test
    fun intentsFromConsoleLinksAndNotifications() {
        assertFalse(helper.HandleIntent(null))
        // A VIEW intent with a URI is handled, returning true, and the whole URI becomes the
        // deep-link console command's payload.
        assertTrue(helper.HandleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("game://isdk/debug?show=1"))))
        assertEquals("game://isdk/debug?show=1", payload(Ivory_Java.SystemEvents.CONSOLE_COMMAND_DeepLinkFromURL))

        // A MAIN intent with extras returns false but emits a clicked event. Its JSON nests the
        // extras under notification.request.content.userInfo, keeping their types (the count stays
        // the int 2), and carries the action and the flags value at the top level.
        val notification = Intent(Intent.ACTION_MAIN).putExtra("campaign", "winter").putExtra("count", 2).setFlags(0x10000000)
        assertFalse(helper.HandleIntent(notification))
        val json = JSONObject(payload(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Clicked))
        val userInfo = json.getJSONObject("notification").getJSONObject("request").getJSONObject("content").getJSONObject("userInfo")
        assertEquals("winter", userInfo.getString("campaign"))
        assertEquals(2, userInfo.getInt("count"))
        assertEquals("android.intent.action.MAIN", json.getString("action"))
        assertEquals(0x10000000, json.getInt("flags"))

        events.clear()
        // A VIEW intent with extras but no URI emits nothing at all.
        assertFalse(helper.HandleIntent(Intent(Intent.ACTION_VIEW).putExtra("campaign", "winter")))
        assertEquals("not a launch intent", emptyList<String>(), names())
    }

    @Test
    fun jsonHelperConversions() {
        // With flatten set to true, nested values are lifted to the top level. Array elements take
        // their index as a suffix (scores0, scores1), an object's keys take the suffix 0 (hp0),
        // and the original containers are dropped.
        val flat = JSONHelper.JsonStringToJson("""{"name": "ada", "scores": [3, 5], "stats": {"hp": 10}}""", true)
        assertEquals("ada", flat.getString("name"))
        assertEquals(3, flat.getInt("scores0"))
        assertEquals(5, flat.getInt("scores1"))
        assertEquals(10, flat.getInt("hp0"))
        assertFalse(flat.has("scores") || flat.has("stats"))

        // Without flattening, ints, doubles and booleans keep their types, an object becomes a
        // nested Bundle and an array is kept as its JSON text. With flattening, the nested key
        // becomes "k0".
        val bundle = JSONHelper.JsonStringToBundle("""{"n": 1, "s": "x", "d": 1.5, "b": true, "o": {"k": "v"}, "a": [1]}""", false)
        assertEquals(1, bundle.getInt("n"))
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertEquals(true, bundle.getBoolean("b"))
        assertEquals("v", bundle.getBundle("o")!!.getString("k"))
        assertEquals("other values are kept as their JSON text", "[1]", bundle.getString("a"))
        assertEquals("v", JSONHelper.JsonStringToBundle("""{"o": {"k": "v"}}""", true).getString("k0"))

        // An empty Bundle converts to null, not to an empty JSON object.
        assertNull(JSONHelper.BundleToJsonString(Bundle()))
        assertEquals("{\"level\":3}", JSONHelper.BundleToJsonString(Bundle().apply { putInt("level", 3) }))
        // JsonStringToMap converts arrays to lists and objects to maps at every depth, so an array
        // can hold a map.
        val map = JSONHelper.JsonStringToMap("""{"a": [1, {"b": 2}]}""", false)
        assertEquals(listOf(1, mapOf("b" to 2)), map["a"])
    }

    @Test
    fun analyticsEventsCarryTheBundleAsJson() {
        Ivory_Java.AnalyticsHelper.LogEvent("level_won", Bundle().apply { putInt("level", 3) })
        Ivory_Java.AnalyticsHelper.LogEvent("app_open", Bundle())
        Ivory_Java.AnalyticsHelper.LogEvent("purchase", "firebase", Bundle().apply { putString("sku", "gems") })
        // The expected calls show each LogEvent form as one string with the Bundle rendered as
        // JSON. For an empty Bundle the JSON part is left out entirely, as in app_open.
        assertEquals(listOf("Analytics.LogEvent(level_won, {\"level\":3})", "Analytics.LogEvent(app_open)",
            "AnalyticsHelper.LogEvent(purchase, firebase, {\"sku\":\"gems\"})"), NativeCore.calls)
    }

    @Test
    fun javaListenersOfSystemEvents() {
        val heard = mutableListOf<String>()
        val first = Ivory_Java.SystemEventListener { _, payload -> heard.add("first $payload") }
        val second = Ivory_Java.SystemEventListener { _, payload -> heard.add("second $payload") }
        Ivory_Java.Instance.Events.AddSystemEventListener("sys_custom", first)
        Ivory_Java.Instance.Events.AddSystemEventListener("sys_custom", second)
        // Both listeners hear "1" in the order they were added; after first is removed, only
        // second hears "2".
        Ivory_Java.Instance.Events.SystemEmit("sys_custom", "1")
        assertTrue(Ivory_Java.Instance.Events.RemoveSystemEventListener("sys_custom", first))
        Ivory_Java.Instance.Events.SystemEmit("sys_custom", "2")
        assertEquals(listOf("first 1", "second 1", "second 2"), heard)

        assertTrue(Ivory_Java.Instance.Events.RemoveSystemEventListener("sys_custom", second))
        Ivory_Java.Instance.Events.AddSystemEventListener("sys_custom", first)
        Ivory_Java.Instance.Events.SystemEmit("sys_custom", "3")
        // Removing the last listener and then adding one again leaves one working listener, so "3"
        // is heard exactly once.
        assertEquals("the last one removed, then one added: heard once", listOf("first 1", "second 1", "second 2", "first 3"), heard)

        // Removes itself inside its own call, so removal during an emit must neither break the
        // dispatch under way nor skip the other listener.
        val once = object : Ivory_Java.SystemEventListener {
            override fun invoke(name: String, payload: String) {
                Ivory_Java.Instance.Events.RemoveSystemEventListener(name, this)
                heard.add("once $payload")
            }
        }
        Ivory_Java.Instance.Events.AddSystemEventListener("sys_custom", once)
        Ivory_Java.Instance.Events.SystemEmit("sys_custom", "4")
        Ivory_Java.Instance.Events.SystemEmit("sys_custom", "5")
        // drop(4) skips the four entries from the earlier steps. The self-removing listener hears
        // "4" but not "5", while first hears both.
        assertEquals(listOf("first 4", "once 4", "first 5"), heard.drop(4))
    }

    @Test
    fun productFromItsDataJson() {
        // Looks the constructor up by reflection with its six exact parameter types and makes it
        // accessible before calling it.
        val constructor = Product::class.java.getDeclaredConstructor(String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            ProductDetails::class.java, String::class.java, Purchase::class.java).apply { isAccessible = true }
        val details = ProductDetails()
        val product = constructor.newInstance("Gems", "gems_100", true, details, """{"price": "0.99"}""", null)
        assertEquals("gems_100", product.productId)
        assertTrue(product.isConsumable)
        assertSame(details, product.productInstance)
        assertEquals("0.99", product.productDataJSON.getString("price"))
        assertNull(product.purchaseInstance)
        // Data that is not JSON gives a null productDataJSON instead of an exception, and null
        // details are accepted as well.
        assertNull(constructor.newInstance("Gems", "gems_100", true, null, "not json", null).productDataJSON)
    }
}
