/*
 * Lists the rate-button call-to-action labels, each tied to a config id and a string resource.
 * getById resolves a configured id and returns null when nothing matches.
 */
package io.torverel.app.review.config

import androidx.annotation.StringRes
import io.torverel.app.review.R

enum class RateCTAOption(
    val id: String,
    @StringRes val stringRes: Int,
    val appendAppNameAsParameter: Boolean = false
) {
    RATE(
        id = "rate",
        stringRes = R.string.mm_app_reviews_cta_rate
    ),
    RATE_US(
        id = "rate_us",
        stringRes = R.string.mm_app_reviews_cta_rate_us
    ),
    /**
     * This is the only option that sets appendAppNameAsParameter.
     */
    RATE_APP(
        id = "rate_app",
        stringRes = R.string.mm_app_reviews_cta_rate_app,
        appendAppNameAsParameter = true
    ),
    LEAVE_A_RATING(
        id = "leave_a_rating",
        stringRes = R.string.mm_app_reviews_cta_leave_a_rating
    ),
    WRITE_A_REVIEW(
        id = "write_a_review",
        stringRes = R.string.mm_app_reviews_cta_write_a_review
    );

    companion object {
        fun getById(id: String): RateCTAOption? {
            return entries.firstOrNull { it.id == id }
        }
    }
}
