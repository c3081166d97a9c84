package com.torverel.ivorysdk.core

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.torverel.stubs.nativecore.NativeCore
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A whitelisted activity of the host app. */
class GameActivity : AppCompatActivity()

/** An activity the host app does not whitelist. */
class SplashActivity : AppCompatActivity()

/** Starts the SDK as the host app does and records the system events it emits. */
abstract class IvoryTestBase {

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val events: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    protected fun names() = synchronized(events) { events.map { it.first } }
    protected fun payload(name: String) = synchronized(events) { events.last { it.first == name }.second }

    @Before
    fun resetSdk() {
        NativeCore.reset()
        // PlatformHelper and Ivory_Java are process-wide singletons; each test has a new application
        val helper = PlatformHelper.Instance
        for ((name, value) in listOf("_application" to null, "_activity" to null, "_resumedActivity" to null,
                "_applicationIsInBackground" to false, "_orientationWillChange" to false, "_activityWillRecreate" to false)) {
            PlatformHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(helper, value)
        }
        helper.GetActivities().clear()
        (PlatformHelper::class.java.getDeclaredField("_ivoryActivityLifecycleListeners").apply { isAccessible = true }.get(helper) as MutableList<*>).clear()
        (Ivory_Java.EventsBinding::class.java.getDeclaredField("_systemEventListeners").apply { isAccessible = true }
            .get(Ivory_Java.Instance.Events) as MutableMap<*, *>).clear()
        IvoryDebugFragment.instance = null
        for (field in Ivory_Java.SystemEvents::class.java.fields.filter { it.type == String::class.java }) {
            Ivory_Java.Instance.Events.AddSystemEventListener(field.get(null) as String) { name, payload -> events.add(name to payload) }
        }
    }

    /** The host app's manifest meta-data, then the app's start, which creates the SDK's provider. */
    protected fun startSdk(whitelist: String? = GameActivity::class.java.name) {
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        if (whitelist != null) metaData.putString("ivory_activity_whitelist", whitelist)
        app.contentResolver.acquireContentProviderClient("io.torverel.app.review.PlatformHelperInitProvider")?.close()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the work of other threads shows, for up to ten seconds. */
    protected fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
