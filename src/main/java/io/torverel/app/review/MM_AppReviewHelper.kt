/*
 * Decides whether to ask the user for an app review, and then shows either a rating pre-prompt or
 * the Play in-app review flow. initialize must run first: it sets the lateinit app and analytics
 * wrapper, records the session number and parses the config JSON. Until a parse succeeds, every
 * config lookup yields null, so the checks return false and the request methods do nothing.
 * Counters persisted through DataProvider drive the checks: session numbers, core action count,
 * crash session and pre-prompt history. shouldRequestReview gates a request, and requestReview
 * picks between the pre-prompt, the in-app review and skipping, reporting the outcome to an
 * optional listener.
 */
package io.torverel.app.review

import android.app.Activity
import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import io.torverel.app.review.analytics.AnalyticsProvider
import io.torverel.app.review.analytics.AnalyticsWrapper
import io.torverel.app.review.config.App
import io.torverel.app.review.config.ConfigJsonParser
import io.torverel.app.review.config.FullConfig
import io.torverel.app.review.config.ReviewConfig
import io.torverel.app.review.config.getConfigForCoreActionsCounter
import io.torverel.app.review.data.DataProvider
import io.torverel.app.review.ui.BasicFiveStarsRatingPrompt
import io.torverel.app.review.ui.RatingPromptStyle
import io.torverel.app.review.util.MM_AppReviewsCrashHandler
import io.torverel.commons.android.MM_ConnectionUtils

import kotlin.jvm.JvmStatic

object MM_AppReviewHelper {
    /**
     * Stays null until a parse in initialize or updateConfiguration succeeds, and
     * getConfigForCounter returns null while it is null.
     */
    private var fullConfig: FullConfig? = null

    private lateinit var app: App
    private lateinit var analyticsWrapper: AnalyticsWrapper

    internal fun getApp(): App = app
    internal fun getAnalyticsWrapper(): AnalyticsWrapper = analyticsWrapper

    /**
     * Initialize AnalyticsWrapper
     */
    @JvmStatic
    fun initialize(
        context: Context,
        app: App,
        configJson: String,
        currentSessionNumber: Long,
        analyticsProvider: AnalyticsProvider
    ) {
        this.app = app
        analyticsWrapper = AnalyticsWrapper(analyticsProvider)
        DataProvider.setCurrentSession(context, currentSessionNumber)
        // Unlike updateConfiguration, this parse is not wrapped in try, so a parse exception
        // reaches the caller after app, analytics and session have already been set.
        fullConfig = ConfigJsonParser.parseJson(configJson)
    }

    @JvmStatic
    fun updateConfiguration(configJson: String) {
        try {
            fullConfig = ConfigJsonParser.parseJson(configJson)
        } catch (ex: Exception) {
            // Invalid config JSON is ignored; the previous config stays in use
        }
    }

    /**
     * Register app crashed
     */
    @JvmStatic
    fun onAppCrashed(context: Context) {
        // Stores the current session number as the crash session, which shouldRequestReview checks
        // through hasCrashedOnLastSession to suppress requests.
        val currentSession = DataProvider.getCurrentSession(context)
        DataProvider.setLastSessionWithCrash(context, currentSession)
    }


    /**
     * Use to install a Thread.UncaughtExceptionHandler that will help us track if the app crashes on this session
     * @param context
     * @param currentHandler, optional
     */
    @JvmStatic
    @JvmOverloads
    fun setupCrashHandler(
        context: Context,
        currentHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    ): MM_AppReviewsCrashHandler {
        // Returning an already installed handler avoids wrapping it again when this is called more
        // than once.
        return if (currentHandler is MM_AppReviewsCrashHandler) {
            currentHandler
        } else {
            // The previous default handler is handed to the new one, which then replaces it as the
            // process-wide default.
            MM_AppReviewsCrashHandler(context, currentHandler).apply {
                Thread.setDefaultUncaughtExceptionHandler(this)
            }
        }
    }

    /**
     * Register core action
     *
     * @param context
     * @param actionName
     */
    @JvmStatic
    fun onCoreActionExecuted(context: Context, actionName: String) {
        // Every call adds one, whatever the action name, and the count drives both config
        // selection and the core-action cooldown.
        DataProvider.increaseCoreActionsCount(context)
    }

    @JvmStatic
    fun shouldRequestReview(
        context: Context,
        actionName: String
    ): Boolean {
        // Each check returns false at the first failure: offline, rate already tapped, pre-prompt
        // already seen this session, or a crash in the last session.
        if (!MM_ConnectionUtils.isOnline(context)) {
            return false
        }

        if (DataProvider.hasTappedRate(context)) {
            return false
        }

        if (DataProvider.hasSeenPrePromptThisSession(context)) {
            return false
        }

        if (DataProvider.hasCrashedOnLastSession(context)) {
            return false
        }

        // The config is chosen from the current core action count, and it is null when no config
        // is loaded or none applies.
        val config = getConfigForCounter(context) ?: return false

        // For example, with triggers ["save", "share"], the action "save" gives true and "open"
        // gives false.
        return config.coreActionTriggers.contains(actionName)
    }

    @JvmStatic
    fun requestReview(
        activity: FragmentActivity,
        ratingPromptStyle: RatingPromptStyle,
        onReviewRequestedResultListener: OnReviewRequestedResultListener?
    ) {
        val config = getConfigForCounter(activity) ?: return

        // The pre-prompt takes precedence, so the in-app review runs only when the pre-prompt is
        // disabled or on cooldown, even if both flags are true.
        when {
            shouldDisplayPrePrompt(activity, config) -> {
                showPrePrompt(
                    activity,
                    ratingPromptStyle,
                    onReviewRequestedResultListener,
                    config
                )
            }
            shouldUseInAppReviewLibrary(config) -> {
                // analyticsWrapper is set only by initialize, so reaching this branch without it
                // throws.
                analyticsWrapper.inAppReviewTriggered()
                requestInAppReview(activity)
                // The listener is told right after the asynchronous request starts, before the
                // Play flow has completed or shown anything.
                onReviewRequestedResultListener?.onInAppReviewTriggered()
            }
            else -> {
                onReviewRequestedResultListener?.onReviewSkipped()
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showPrePrompt(
        activity: FragmentActivity,
        ratingPromptStyle: RatingPromptStyle,
        listener: OnReviewRequestedResultListener?,
        config: ReviewConfig? = getConfigForCounter(activity)
    ) {
        // With the default argument, the config is resolved from the current count, and a null
        // means nothing is shown and the listener is not called.
        val actualConfig = config ?: return

        showPromptForStyle(activity, actualConfig.prePromptStyle, ratingPromptStyle, listener)
        listener?.onPrePromptTriggered()
    }

    private fun showPromptForStyle(
        activity: FragmentActivity,
        prePromptStyle: String,
        ratingPromptStyle: RatingPromptStyle,
        listener: OnReviewRequestedResultListener?
    ) {
        BasicFiveStarsRatingPrompt.show(activity, ratingPromptStyle, listener)
    }

    private fun shouldDisplayPrePrompt(context: Context, config: ReviewConfig): Boolean {
        if (!config.showPrePrompt) return false

        return !isPrePromptOnCoolDown(context, config)
    }

    private fun shouldUseInAppReviewLibrary(config: ReviewConfig): Boolean {
        return config.useInAppRatingLibrary
    }

    private fun isPrePromptOnCoolDown(context: Context, config: ReviewConfig): Boolean {
        // Do not show if users saw X or more prompts already
        if (DataProvider.getPrePromptShowCount(context) >= config.prePromptShowCap) return true

        // Do not show if we were last displayed at most Y sessions ago
        val lastSessionDisplayed = DataProvider.getLastSessionPrePromptDisplayed(context)
        // Example: current session 10, last shown in session 8, cooldown 2 gives 2 <= 2, so it is
        // on cooldown; in session 11 the difference is 3 and the next check runs.
        if (DataProvider.getCurrentSession(context) - lastSessionDisplayed <= config.prePromptSessionsCoolDown) return true

        // Do not show if we were last displayed at most Z core actions ago
        val coreActionsWhenPrePromptTriggered =
            DataProvider.getCoreActionsCountWhenPrePromptWasTriggered(context)
        // Example: 25 core actions now, 20 when last triggered, cooldown 5 gives 5 <= 5, so it is
        // still on cooldown.
        if (DataProvider.getCoreActionsCount(context) - coreActionsWhenPrePromptTriggered
            <= config.prePromptCoreActionsCoolDown
        ) return true

        return false
    }

    @JvmStatic
    fun requestInAppReview(activity: Activity) {
        // The activity state is checked again inside the completion listener, because the activity
        // can finish while the request is pending.
        if (!activity.isDestroyed && !activity.isFinishing) {
            val manager: ReviewManager = ReviewManagerFactory.create(activity)
            val flow = manager.requestReviewFlow()

            flow.addOnCompleteListener { task ->
                if (task.isSuccessful && !(activity.isDestroyed || activity.isFinishing)) {
                    // A failed task or a null result is silently dropped, and no listener callback
                    // is made.
                    task.result?.let { reviewInfo ->
                        manager.launchReviewFlow(activity, reviewInfo)
                    }
                }
            }
        }
    }

    internal fun getConfigForCounter(
        context: Context
    ): ReviewConfig? {
        val coreActionsCounter = DataProvider.getCoreActionsCount(context)
        val fullConfig = fullConfig ?: return null
        // Since onCoreActionExecuted raises the count, the config returned here can change between
        // calls.
        return getConfigForCoreActionsCounter(coreActionsCounter, fullConfig)
    }


    /**
     * onInAppReviewTriggered, onPrePromptTriggered and onReviewSkipped are invoked from this
     * object, and the listener is also passed to BasicFiveStarsRatingPrompt.show.
     */
    interface OnReviewRequestedResultListener {
        fun onInAppReviewTriggered()
        fun onPrePromptTriggered()
        fun onPrePromptRateClicked()
        fun onPrePromptDismissed()
        fun onReviewSkipped()
    }
}
