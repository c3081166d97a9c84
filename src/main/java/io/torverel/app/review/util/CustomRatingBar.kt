/*
 * Shows a five-star rating that inflates its star layout into itself once XML inflation finishes
 * and gives each star a click handler. A tap on a star redraws the stars filled up to that
 * position and then tells the listener the new rating. The bar starts at rating 5, so all stars
 * are filled and the glow on the fifth is shown.
 */
package io.torverel.app.review.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import io.torverel.app.review.R
import io.torverel.app.review.databinding.MmRatingBarBinding

class CustomRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    interface OnStarClickedListener {
        fun onStarClicked(star: Int)
    }

    var onStarClickedListener: OnStarClickedListener? = null

    private var binding: MmRatingBarBinding? = null
    private var currentRating: Int = 5

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Passing this as the root attaches the layout to this frame; until this line runs,
        // binding is null and every star call is a no-op.
        binding = MmRatingBarBinding.inflate(LayoutInflater.from(context), this)
        setupStarClicks()
        refreshRating(5)
    }

    private fun setupStarClicks() {
        val stars = arrayOf(
            binding?.star1,
            binding?.star2,
            binding?.star3,
            binding?.star4,
            binding?.star5,
        )

        // Index is zero-based, so the third star (index 2) gives a rating of 3.
        stars.forEachIndexed { index, star ->
            star?.setOnClickListener {
                val rating = index + 1
                refreshRating(rating)
                onStarClickedListener?.onStarClicked(rating)
            }
        }
    }

    private fun refreshRating(rating: Int) {
        currentRating = rating

        // The first star is never drawn empty, because click ratings run from 1 to 5.
        binding?.star1?.setImageResource(R.drawable.mm_app_reviews_ic_star)
        binding?.star2?.setImageResource(
            if (rating >= 2) R.drawable.mm_app_reviews_ic_star else R.drawable.mm_app_reviews_ic_star_empty
        )
        binding?.star3?.setImageResource(
            if (rating >= 3) R.drawable.mm_app_reviews_ic_star else R.drawable.mm_app_reviews_ic_star_empty
        )
        binding?.star4?.setImageResource(
            if (rating >= 4) R.drawable.mm_app_reviews_ic_star else R.drawable.mm_app_reviews_ic_star_empty
        )
        binding?.star5?.setImageResource(
            if (rating >= 5) R.drawable.mm_app_reviews_ic_star else R.drawable.mm_app_reviews_ic_star_empty
        )

        // The glow is visible only at a full rating of 5, and hidden for any lower rating.
        binding?.glowStar5?.apply {
            visibility =
                if (rating >= 5) VISIBLE else GONE
        }
    }
}
