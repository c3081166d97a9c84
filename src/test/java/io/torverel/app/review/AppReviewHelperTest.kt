/*
 * Tests the review helper's decision rules and prompt UI under Robolectric. Each test initializes
 * the helper with a JSON config holding a casual and a power user tier, a current session number
 * and an analytics provider that records event names. It then counts level_won core actions to
 * cross the thresholds. Sessions, crashes, pre-prompt displays and the rated flag are set through
 * DataProvider. The pre-prompt dialog is found by its fragment tag after the main looper idles,
 * and a Wi-Fi network is faked before each test because an offline device is never asked.
 */
package io.torverel.app.review

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.torverel.app.review.analytics.AnalyticsProvider
import io.torverel.app.review.config.App
import io.torverel.app.review.data.DataProvider
import io.torverel.app.review.ui.RatingPromptStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppReviewHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Analytics event names, in the order they were tracked.
     */
    private val events = mutableListOf<String>()
    /**
     * Listener callbacks as short labels, in the order they fired.
     */
    private val results = mutableListOf<String>()
    private val listener = object : MM_AppReviewHelper.OnReviewRequestedResultListener {
        override fun onInAppReviewTriggered() { results.add("inApp") }
        override fun onPrePromptTriggered() { results.add("prePrompt") }
        override fun onPrePromptRateClicked() { results.add("rate") }
        override fun onPrePromptDismissed() { results.add("dismissed") }
        override fun onReviewSkipped() { results.add("skipped") }
    }

    /**
     * The casual tier triggers on level_won with a counter of 2, and the power tier on purchase
     * with 10; the parameters let tests vary pre-prompt showing, the in-app library, the show cap
     * and the rate CTA.
     */
    private fun config(showPrePrompt: Boolean = true, inApp: Boolean = true, showCap: Int = 3, cta: String = "rate_app") = """
        {"casual_user_config": {"core_action_triggers": ["level_won"], "core_actions_counter": 2,
            "show_pre_prompt": $showPrePrompt, "use_in_app_reviews_library": $inApp,
            "pre_prompt_sessions_cooldown": 1, "pre_prompt_core_actions_cooldown": 1,
            "pre_prompt_show_cap": $showCap, "pre_prompt_rate_cta": "$cta", "pre_prompt_style": "1"},
         "power_user_config": {"core_action_triggers": ["purchase"], "core_actions_counter": 10,
            "show_pre_prompt": false}}
    """.trimIndent()

    /**
     * session is the current session number; the app name feeds the prompt texts and the package
     * the store link.
     */
    private fun initialize(session: Long = 5, json: String = config()) {
        MM_AppReviewHelper.initialize(context, App("Star Quest", "com.example.starquest"), json, session,
            object : AnalyticsProvider {
                override fun trackEvent(event: String, params: Bundle?) { events.add(event) }
            })
    }

    /**
     * Each call records one level_won core action.
     */
    private fun coreActions(count: Int) = repeat(count) { MM_AppReviewHelper.onCoreActionExecuted(context, "level_won") }

    private fun activity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Idles the main looper first so pending fragment transactions commit, then looks up the
     * dialog by the helper's tag.
     */
    private fun prompt(activity: FragmentActivity): DialogFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("ratingPrompt") as DialogFragment?
    }

    /**
     * A connectivity manager with Wi-Fi capabilities on its active network counts as online.
     */
    @Before
    fun online() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /**
     * With a counter of 2, casual users qualify on the second level_won. At 10 core actions the
     * power tier takes over, so purchase triggers and level_won no longer does.
     */
    @Test
    fun decidesFromTriggerAndCoreActionCount() {
        initialize()
        coreActions(1)
        assertFalse("below the casual counter", MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
        coreActions(1)
        assertTrue(MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
        assertFalse("not a trigger", MM_AppReviewHelper.shouldRequestReview(context, "purchase"))
        coreActions(8)
        assertTrue("power-user triggers from its counter on", MM_AppReviewHelper.shouldRequestReview(context, "purchase"))
        assertFalse(MM_AppReviewHelper.shouldRequestReview(context, "level_won"))

        // Unparseable JSON is ignored.
        MM_AppReviewHelper.updateConfiguration("{not json")
        assertTrue("bad JSON keeps the old config", MM_AppReviewHelper.shouldRequestReview(context, "purchase"))
    }

    /**
     * A crash blocks only when it was in the session just before the current one: at session 5, a
     * crash at 4 blocks and a crash at 3 does not. A pre-prompt shown this session blocks until
     * the session changes, and a tap on rate blocks again.
     */
    @Test
    fun blockedWhenOfflineRatedSeenOrCrashedLastSession() {
        initialize()
        coreActions(2)
        DataProvider.setLastSessionWithCrash(context, 4)
        assertFalse("crashed last session", MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
        DataProvider.setLastSessionWithCrash(context, 3)
        assertTrue(MM_AppReviewHelper.shouldRequestReview(context, "level_won"))

        DataProvider.onPrePromptDisplayed(context)
        assertFalse("seen this session", MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
        DataProvider.setCurrentSession(context, 6)
        assertTrue(MM_AppReviewHelper.shouldRequestReview(context, "level_won"))

        DataProvider.setHasTappedRate(context)
        assertFalse("already rated", MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
    }

    @Test
    fun offlineNeverAsks() {
        initialize()
        coreActions(2)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with no transport count as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
    }

    /**
     * With a show cap of 1, the first request shows the pre-prompt and counts it. The next request
     * falls back to the in-app review, and with the in-app library off the request is skipped.
     */
    @Test
    fun requestReviewShowsPrePromptThenInAppOnCoolDownThenSkips() {
        initialize(json = config(showCap = 1))
        coreActions(2)
        val activity = activity()
        MM_AppReviewHelper.requestReview(activity, RatingPromptStyle(), listener)
        assertNotNull(prompt(activity))
        assertEquals(listOf("prePrompt"), results)
        assertEquals(1, DataProvider.getPrePromptShowCount(context))

        MM_AppReviewHelper.requestReview(activity, RatingPromptStyle(), listener)
        assertEquals("show cap reached", "inApp", results.last())
        assertTrue(events.contains("in_app_review_triggered"))

        MM_AppReviewHelper.updateConfiguration(config(showCap = 1, inApp = false))
        MM_AppReviewHelper.requestReview(activity, RatingPromptStyle(), listener)
        assertEquals("skipped", results.last())
    }

    /**
     * Both cooldowns are 1 and must be exceeded. After a display at session 5, session 6 is only
     * one session later, so the in-app review runs instead; session 7 allows the pre-prompt again.
     * After the display at 7, session 9 passes the session cooldown, but a single core action does
     * not pass the core-action cooldown.
     */
    @Test
    fun prePromptCoolsDownBySessionsAndCoreActions() {
        initialize(session = 5)
        coreActions(2)
        DataProvider.onPrePromptDisplayed(context)
        val activity = activity()
        DataProvider.setCurrentSession(context, 6)
        coreActions(2)
        MM_AppReviewHelper.requestReview(activity, RatingPromptStyle(), listener)
        assertEquals("one session since the last display", "inApp", results.last())
        DataProvider.setCurrentSession(context, 7)
        MM_AppReviewHelper.requestReview(activity, RatingPromptStyle(), listener)
        assertEquals("prePrompt", results.last())
        assertNotNull(prompt(activity))

        DataProvider.setCurrentSession(context, 9)
        coreActions(1)
        MM_AppReviewHelper.requestReview(activity, RatingPromptStyle(), listener)
        assertEquals("one core action since the last display", "inApp", results.last())
    }

    /**
     * Tapping the fifth star opens the store page for the package, marks the app as rated, closes
     * the prompt and reports rate.
     */
    @Test
    fun prePromptFiveStarsOpensStoreAndMarksRated() {
        initialize()
        coreActions(2)
        val activity = activity()
        MM_AppReviewHelper.showPrePrompt(activity, RatingPromptStyle(), listener)
        val view = prompt(activity)!!.requireView()
        assertEquals("Enjoying Star Quest?", view.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals("Rate Star Quest", view.findViewById<TextView>(R.id.buttonRate)!!.text.toString())
        assertEquals(1, DataProvider.getPrePromptShowCount(context))

        view.findViewById<android.view.View>(R.id.star5)!!.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.starquest", store.dataString)
        assertTrue(DataProvider.hasTappedRate(context))
        assertNull(prompt(activity))
        assertEquals(listOf("prePrompt", "rate"), results)
        assertEquals(listOf("pre_prompt_displayed", "pre_prompt_5_star_tapped", "pre_prompt_close"), events)
    }

    /**
     * Three stars and Not now only close the prompt, while the Rate button opens the store just as
     * five stars do.
     */
    @Test
    fun prePromptThreeStarsOrNotNowOnlyClose() {
        initialize()
        coreActions(2)
        val activity = activity()
        MM_AppReviewHelper.showPrePrompt(activity, RatingPromptStyle(), listener)
        prompt(activity)!!.requireView().findViewById<android.view.View>(R.id.star3)!!.performClick()
        assertNull(prompt(activity))
        // No store intent was started.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(DataProvider.hasTappedRate(context))
        assertEquals(listOf("prePrompt", "dismissed"), results)

        MM_AppReviewHelper.showPrePrompt(activity, RatingPromptStyle(), listener)
        prompt(activity)!!.requireView().findViewById<android.view.View>(R.id.buttonNotNow)!!.performClick()
        assertNull(prompt(activity))
        assertTrue(events.contains("pre_prompt_not_now_clicked"))

        MM_AppReviewHelper.showPrePrompt(activity, RatingPromptStyle(), listener)
        prompt(activity)!!.requireView().findViewById<android.view.View>(R.id.buttonRate)!!.performClick()
        assertEquals("market://details?id=com.example.starquest", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(events.contains("pre_prompt_rate_clicked"))
        assertEquals("rate", results.last())
    }

    /**
     * Without Play Store, the in-app review request ends without starting any activity or
     * finishing the caller.
     */
    @Test
    fun inAppReviewRequestEndsWithoutLaunchingWhenPlayStoreIsMissing() {
        val activity = activity()
        MM_AppReviewHelper.requestInAppReview(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    /**
     * The crash handler installs itself as the default and is returned again by a second setup. It
     * forwards each crash to the previous handler and records it, after which shouldRequestReview
     * answers false.
     */
    @Test
    fun crashHandlerRecordsCrashAndHandsOn() {
        initialize(session = 5)
        coreActions(2)
        val handed = mutableListOf<Throwable>()
        val previous = Thread.UncaughtExceptionHandler { _, t -> handed.add(t) }
        val handler = MM_AppReviewHelper.setupCrashHandler(context, previous)
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
        assertSame("installed once", handler, MM_AppReviewHelper.setupCrashHandler(context))

        val crash = IllegalStateException("boom")
        handler.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), handed)
        assertFalse(MM_AppReviewHelper.shouldRequestReview(context, "level_won"))
        // Clears the default handler so that later tests run without this one.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}
