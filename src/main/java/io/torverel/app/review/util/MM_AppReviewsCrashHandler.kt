package io.torverel.app.review.util

import android.content.Context

import io.torverel.app.review.MM_AppReviewHelper

/**
 * Records the crash, so that no review is asked for after it, and hands the exception on
 * to the previous handler.
 */
class MM_AppReviewsCrashHandler(
    context: Context,
    private val currentHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    private val context: Context = context.applicationContext ?: context

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        MM_AppReviewHelper.onAppCrashed(context)
        currentHandler?.uncaughtException(thread, throwable)
    }
}
