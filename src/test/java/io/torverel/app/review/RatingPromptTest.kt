/*
 * Robolectric tests drive the rating prompt fragment end to end: each test configures a builder,
 * shows it on a real activity, reads the inflated views, clicks a button and checks which callback
 * ran and whether the fragment was removed. Both callbacks append to one shared list, so the
 * asserted list shows the order and count of invocations.
 */
package io.torverel.app.review

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RatingPromptTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own started activity and an empty
     * clicks list.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    /**
     * A getter, not a stored value: after recreate the controller holds a new activity, and this
     * returns that one.
     */
    private val activity get() = controller.get()
    private val clicks = mutableListOf<String>()

    /**
     * Installs recording callbacks, shows the fragment under the tag "prompt", then idles the main
     * looper so the transaction commits and the view exists before it is returned.
     */
    private fun show(builder: MM_RatingPrompt.Builder): View {
        builder
            .rateAppButtonCallback(object : MM_RatingPrompt.RateAppButtonCallback {
                override fun invoke() { clicks.add("rate") }
            })
            .contactSupportButtonCallback(object : MM_RatingPrompt.ContactSupportButtonCallback {
                override fun invoke() { clicks.add("support") }
            })
            .build().show(activity.supportFragmentManager, "prompt")
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("prompt") as MM_RatingPrompt).requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Idles first so that a dismissal queued by a click has committed before the tag lookup; true
     * means the fragment is gone.
     */
    private fun dismissed(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("prompt") == null
    }

    @Test
    fun builtPromptShowsDefaultsFromAppNameAndRunsCallbacks() {
        val view = show(MM_RatingPrompt.Builder().appName("Star Quest").titleTextColor(Color.RED))
        assertEquals("Enjoying Star Quest?", view.text(R.id.title))
        assertEquals("If you enjoy Star Quest, please take a moment to rate it.", view.text(R.id.message))
        assertEquals(Color.RED, view.findViewById<TextView>(R.id.title)!!.currentTextColor)
        // Only the title color was set, so the message is expected to fall back to the library's
        // primary text color.
        assertEquals(activity.getColor(R.color.mm_text_primary), view.findViewById<TextView>(R.id.message)!!.currentTextColor)

        view.findViewById<View>(R.id.buttonRate)!!.performClick()
        assertEquals(listOf("rate"), clicks)
        assertEquals(true, dismissed())

        show(MM_RatingPrompt.Builder()).findViewById<View>(R.id.buttonSupport)!!.performClick()
        assertEquals(listOf("rate", "support"), clicks)
        assertEquals(true, dismissed())
    }

    @Test
    fun promptKeepsItsCallbacksWhenTheActivityIsRecreated() {
        show(MM_RatingPrompt.Builder())
        // Recreation replaces the fragment instance; the restored one must still reach the
        // callbacks set before, so the support click is expected to land in this same list.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        (activity.supportFragmentManager.findFragmentByTag("prompt") as MM_RatingPrompt).requireView()
            .findViewById<View>(R.id.buttonSupport)!!.performClick()
        assertEquals(listOf("support"), clicks)
        assertEquals(true, dismissed())
    }

    @Test
    fun overridesReplaceDefaultsAndCloseCallsNothing() {
        val view = show(
            MM_RatingPrompt.Builder().appName("Star Quest").title("Like it?").message("Tell us")
                .rateButtonLabel("Sure").contactSupportButtonLabel("Help").primaryTextColor(Color.BLUE)
                .rateButtonTextColor(Color.GREEN)
        )
        assertEquals("Like it?", view.text(R.id.title))
        assertEquals("Tell us", view.text(R.id.message))
        assertEquals("Sure", view.text(R.id.buttonRate))
        assertEquals("Help", view.text(R.id.buttonSupport))
        assertEquals(Color.BLUE, view.findViewById<TextView>(R.id.message)!!.currentTextColor)
        assertEquals(Color.GREEN, view.findViewById<TextView>(R.id.buttonRate)!!.currentTextColor)

        // Close dismisses without calling either callback and, per the last check, without
        // starting any activity.
        view.findViewById<View>(R.id.buttonClose)!!.performClick()
        assertEquals(true, dismissed())
        assertEquals(emptyList<String>(), clicks)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
