/*
 * Holds one user tier's review settings; the pre-prompt fields keep parser defaults when the
 * pre-prompt is off.
 */
package io.torverel.app.review.config

data class ReviewConfig(
    val coreActionTriggers: List<String>,
    val coreActionsCounter: Int,
    val showPrePrompt: Boolean,
    val useInAppRatingLibrary: Boolean,
    val prePromptStyle: String,
    val prePromptSessionsCoolDown: Int,
    val prePromptCoreActionsCoolDown: Int,
    val prePromptShowCap: Int,
    val prePromptRateCta: RateCTAOption
)
