/*
 * Maps each review-prompt interaction to a fixed event name and passes it to the injected
 * provider, always without parameters.
 */
package io.torverel.app.review.analytics

class AnalyticsWrapper(private val analyticsProvider: AnalyticsProvider) {
    fun trackPrePromptDisplayed() {
        analyticsProvider.trackEvent("pre_prompt_displayed")
    }

    fun trackPrePromptRateClicked() {
        analyticsProvider.trackEvent("pre_prompt_rate_clicked")
    }

    fun trackPrePromptNotNowClicked() {
        analyticsProvider.trackEvent("pre_prompt_not_now_clicked")
    }

    fun trackPrePromptClosed() {
        analyticsProvider.trackEvent("pre_prompt_close")
    }

    fun inAppReviewTriggered() {
        analyticsProvider.trackEvent("in_app_review_triggered")
    }

    fun trackPromptStarTapped(stars: Int) {
        // The star count goes into the event name, so 3 gives pre_prompt_3_star_tapped; the value
        // is not range-checked.
        analyticsProvider.trackEvent("pre_prompt_${stars}_star_tapped")
    }

}
