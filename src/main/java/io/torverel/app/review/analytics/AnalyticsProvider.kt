/*
 * Contract for sending a named analytics event with optional Bundle parameters.
 */
package io.torverel.app.review.analytics

import android.os.Bundle

interface AnalyticsProvider {
    fun trackEvent(event: String, params: Bundle? = null)
}
