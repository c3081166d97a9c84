/*
 * Keeps the dialog's style and result listener across configuration changes and forwards rate
 * actions to the listener. Only the rate button also sends the analytics event; a high star rating
 * calls the listener alone. onCleared drops the listener reference.
 */
package io.torverel.app.review.ui

import androidx.lifecycle.ViewModel

import io.torverel.app.review.MM_AppReviewHelper

internal class RatingPromptViewModel : ViewModel() {

    var listener: MM_AppReviewHelper.OnReviewRequestedResultListener? = null
    var style: RatingPromptStyle = RatingPromptStyle()


    fun init(style: RatingPromptStyle?, listener: MM_AppReviewHelper.OnReviewRequestedResultListener?) {
        if (style != null) this.style = style
        if (listener != null) this.listener = listener
    }

    fun onRateClicked() {
        MM_AppReviewHelper.getAnalyticsWrapper().trackPrePromptRateClicked()
        listener?.onPrePromptRateClicked()
    }

    fun onMoreThan3StarsGiven() {
        listener?.onPrePromptRateClicked()
    }


    override fun onCleared() {
        listener = null
        super.onCleared()
    }
}
