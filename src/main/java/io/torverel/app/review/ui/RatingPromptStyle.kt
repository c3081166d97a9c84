/*
 * Holds the colours and rate-button drawable for the rating dialog. Every field has a default, and
 * a null rateButtonTintColor makes the dialog use rateButtonBackground untinted.
 */
package io.torverel.app.review.ui

import android.graphics.Color

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import io.torverel.app.review.R

data class RatingPromptStyle(
    @ColorInt
    val backgroundColor: Int = Color.WHITE,
    @ColorInt
    val titleColor: Int = Color.BLACK,
    @DrawableRes
    val rateButtonBackground: Int = R.drawable.mm_pill,
    @ColorInt
    val rateButtonTintColor: Int? = null,
    @ColorInt
    val rateButtonTextColor: Int = Color.WHITE,
    @ColorInt
    val notNowTextColor: Int = Color.parseColor("#838383")
)
