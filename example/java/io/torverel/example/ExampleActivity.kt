/*
 * Runs the review library's flow once, when the activity is created. It initializes the helper
 * with the app's name and package, the JSON config below, the number 3 and an analytics provider
 * that prints each event's name. It then installs the crash handler, reports one "level_won" core
 * action and asks whether a review should be requested. Only when the answer is true does it
 * request the review, with the default prompt style and a listener that prints each possible
 * outcome.
 */
package io.torverel.example

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import io.torverel.app.review.MM_AppReviewHelper
import io.torverel.app.review.analytics.AnalyticsProvider
import io.torverel.app.review.config.App
import io.torverel.app.review.ui.RatingPromptStyle

/** The example app's activity: the host app's part of the review library. */
class ExampleActivity : FragmentActivity() {

    /**
     * Two user configs, each with "level_won" as its only core action trigger: the casual one
     * counts 1 action and sets the pre-prompt options, the power one counts 20.
     */
    private val config = """
        {"casual_user_config": {"core_action_triggers": ["level_won"], "core_actions_counter": 1,
            "show_pre_prompt": true, "pre_prompt_sessions_cooldown": 1, "pre_prompt_core_actions_cooldown": 0,
            "pre_prompt_show_cap": 3, "pre_prompt_rate_cta": "rate_app", "pre_prompt_style": "1"},
         "power_user_config": {"core_action_triggers": ["level_won"], "core_actions_counter": 20}}
    """

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MM_AppReviewHelper.initialize(this, App("Star Quest", packageName), config, 3,
            object : AnalyticsProvider {
                override fun trackEvent(event: String, params: Bundle?) = println("analytics: $event")
            })
        MM_AppReviewHelper.setupCrashHandler(this)

        // Reported before the check on the next line, so the check runs after this action has been
        // recorded.
        MM_AppReviewHelper.onCoreActionExecuted(this, "level_won")
        val ask = MM_AppReviewHelper.shouldRequestReview(this, "level_won")
        println("level won; should request a review: $ask")
        if (ask) MM_AppReviewHelper.requestReview(this, RatingPromptStyle(), object : MM_AppReviewHelper.OnReviewRequestedResultListener {
            override fun onInAppReviewTriggered() = println("in-app review requested")
            override fun onPrePromptTriggered() = println("pre-prompt shown")
            override fun onPrePromptRateClicked() = println("rate clicked")
            override fun onPrePromptDismissed() = println("pre-prompt dismissed")
            override fun onReviewSkipped() = println("review skipped")
        })
    }
}
