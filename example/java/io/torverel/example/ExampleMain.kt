/*
 * Runs the example app inside Robolectric as one test that prints each step instead of asserting,
 * so it passes whenever nothing throws. It puts the device on Wi-Fi, sets the activity whitelist
 * in the app's manifest metadata and registers a printing listener for SDK system events. It then
 * acquires the provider that starts the SDK and launches ExampleActivity. After the main looper
 * runs, it looks for the "ratingPrompt" dialog fragment, prints the prompt's title and rate
 * button, taps the fifth star and prints the data URI of the activity that the tap started.
 */
package io.torverel.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper
import io.torverel.app.review.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the example app under Robolectric, with the SDK, and prints what happens. Run: see README. */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    @Test
    fun start() {
        // The device is on Wi-Fi
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

        // The app's start: its manifest's provider starts the SDK with the app's activity whitelist
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("ivory_activity_whitelist", ExampleActivity::class.java.name)
        // Reads each public String field of SystemEvents statically and listens to that event
        // name; doing this before the SDK starts lets events raised during start-up be printed as
        // well.
        for (field in Ivory_Java.SystemEvents::class.java.fields.filter { it.type == String::class.java }) {
            Ivory_Java.Instance.Events.AddSystemEventListener(field.get(null) as String) { name, payload -> println("SDK event: $name $payload") }
        }
        app.contentResolver.acquireContentProviderClient("io.torverel.app.review.PlatformHelperInitProvider")?.close()
        println("SDK started; current activity: ${PlatformHelper.Instance.GetActivity()}")

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        println("SDK tracks: ${PlatformHelper.Instance.GetActivity()?.localClassName}")
        // Runs the tasks posted on the main looper while the activity started, so that a prompt
        // shown through posted work exists before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = activity.supportFragmentManager.findFragmentByTag("ratingPrompt") as DialogFragment?
        val view = prompt?.view ?: return println("no pre-prompt on screen")
        println("on screen: \"${view.findViewById<TextView>(R.id.title)!!.text}\" [${view.findViewById<TextView>(R.id.buttonRate)!!.text}]")

        view.findViewById<View>(R.id.star5)!!.performClick()
        // Runs the looper again, so that work posted by the tap has finished before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("five stars tapped; opened ${shadowOf(activity).nextStartedActivity?.dataString}")
    }
}
