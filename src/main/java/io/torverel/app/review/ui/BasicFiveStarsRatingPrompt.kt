/*
 * Shows a dialog asking the user to rate the app by tapping a star or a rate button, with a
 * not-now option. show() passes the style and listener through plain fields, and onCreate hands
 * them to a RatingPromptViewModel. The rest of the class reads the view model, so after recreation
 * the fields are null but the style and listener survive there. Once the view is built, the
 * display is recorded in DataProvider and analytics. More than three stars or the rate button open
 * the store page, mark the rate as tapped and notify the listener. Lower stars and not-now just
 * close the dialog, and onDismiss reports a dismissal unless the store was opened.
 */
package io.torverel.app.review.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import io.torverel.app.review.MM_AppReviewHelper
import io.torverel.app.review.R
import io.torverel.app.review.config.RateCTAOption
import io.torverel.app.review.data.DataProvider
import io.torverel.app.review.databinding.MmRatingPromptStyle1Binding
import io.torverel.app.review.util.CustomRatingBar
import io.torverel.commons.android.MM_StoreHelper
import io.torverel.commons.android.MM_UiUtils

internal class BasicFiveStarsRatingPrompt : DialogFragment() {

    companion object {

        fun show(activity: FragmentActivity, style: RatingPromptStyle, listener: MM_AppReviewHelper.OnReviewRequestedResultListener?) {
            // Returns without showing anything if the activity is finishing or already destroyed.
            val isDestroyed: Boolean = activity.isDestroyed || activity.isFinishing
            if (isDestroyed) return

            val fragment = BasicFiveStarsRatingPrompt()
            // Set directly rather than through fragment arguments. onCreate copies them into the
            // view model, which keeps them across configuration changes.
            fragment.argStyle = style
            fragment.argListener = listener
            fragment.show(activity.supportFragmentManager, "ratingPrompt")
        }
    }

    private lateinit var viewModel: RatingPromptViewModel

    private var argStyle: RatingPromptStyle? = null
    private var argListener: MM_AppReviewHelper.OnReviewRequestedResultListener? = null
    private var binding: MmRatingPromptStyle1Binding? = null
    /**
     * Set when the store is opened, so onDismiss does not also report a plain dismissal.
     */
    private var hasRated = false


    //region: Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(RatingPromptViewModel::class.java)
        // init ignores null values, so a recreated fragment with null fields keeps the style and
        // listener the retained view model already holds.
        viewModel.init(argStyle, argListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = MmRatingPromptStyle1Binding.inflate(inflater)
        return binding?.root
    }

    override fun onStart() {
        super.onStart()

        // The width is the smaller of the screen width in pixels and the value MM_UiUtils.dpToPx
        // returns for 340.
        val maxWidthPx = resources.displayMetrics.widthPixels.coerceAtMost(MM_UiUtils.dpToPx(requireContext(), 340F))
        // With no dialog window, this returns early, leaving the default size and background.
        val window = dialog?.window ?: return
        window.setLayout(maxWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        val drawable = MM_UiUtils.getColoredDrawable(requireContext(), R.drawable.mm_rounded_rectangle_12dp, viewModel.style.backgroundColor)
        window.setBackgroundDrawable(drawable)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is added, which is why it is done on
        // the fresh dialog here.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupTitle()
        setupRatingBar()
        setupButtons()

        // If the fragment has no context, both the stored display record and its analytics event
        // are skipped.
        DataProvider.onPrePromptDisplayed(context ?: return)
        MM_AppReviewHelper.getAnalyticsWrapper().trackPrePromptDisplayed()
    }
    //endregion: Lifecycle


    //region: Setup
    private fun setupTitle() {
        val title = binding?.title ?: return
        title.text = getString(R.string.mm_rating_prompt_title, MM_AppReviewHelper.getApp().appName)
        title.setTextColor(viewModel.style.titleColor)
    }

    private fun setupRatingBar() {
        val ratingBar = binding?.ratingBar ?: return
        ratingBar.onStarClickedListener = object : CustomRatingBar.OnStarClickedListener {
            override fun onStarClicked(star: Int) {
                MM_AppReviewHelper.getAnalyticsWrapper().trackPromptStarTapped(star)

                // Four or five stars count as positive and go to the store. One to three stars
                // only close the dialog, and since hasRated stays false, onDismiss then reports a
                // dismissal.
                if (star > 3) {
                    openPlayStore()
                    viewModel.onMoreThan3StarsGiven()
                    // If the context is gone, the tapped flag is not stored, but the store and
                    // listener steps above have already run.
                    DataProvider.setHasTappedRate(context ?: return)
                } else {
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    private fun openPlayStore() {
        // Set first so that onDismiss, triggered by the dismiss below, already sees it.
        hasRated = true
        MM_StoreHelper.openAppDetail(context ?: return, MM_AppReviewHelper.getApp().appPackage)
        dismissAllowingStateLoss()
    }

    private fun setupButtons() {
        binding?.buttonRate?.apply {
            // A tint colour recolours the background drawable; without one, the drawable resource
            // is used unchanged.
            if (viewModel.style.rateButtonTintColor != null)
                background = MM_UiUtils.getColoredDrawable(requireContext(), viewModel.style.rateButtonBackground, viewModel.style.rateButtonTintColor!!)
            else
                setBackgroundResource(viewModel.style.rateButtonBackground)

            setTextColor(viewModel.style.rateButtonTextColor)

            setOnClickListener {
                openPlayStore()
                viewModel.onRateClicked()
                DataProvider.setHasTappedRate(this@BasicFiveStarsRatingPrompt.context ?: return@setOnClickListener)
            }

            // Falls back to RateCTAOption.RATE when there is no config or no CTA. Because apply is
            // inline, a missing context returns from setupButtons entirely, leaving the button
            // text unset and skipping the not-now setup below.
            val prePromptRateCta = MM_AppReviewHelper.getConfigForCounter(this@BasicFiveStarsRatingPrompt.context ?: return)?.prePromptRateCta ?: RateCTAOption.RATE

            // Some CTA strings take the app name as a format argument.
            this.text = if (prePromptRateCta.appendAppNameAsParameter)
                getString(prePromptRateCta.stringRes, MM_AppReviewHelper.getApp().appName)
            else
                getString(prePromptRateCta.stringRes)
        }

        binding?.buttonNotNow?.apply {
            setTextColor(viewModel.style.notNowTextColor)
            setOnClickListener {
                dismissAllowingStateLoss()
                MM_AppReviewHelper.getAnalyticsWrapper().trackPrePromptNotNowClicked()
            }
        }
    }
    //endregion: Setup


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Skips callbacks while the activity is being recreated, and also when there is no
        // activity, since a null compared with != false is true.
        if (activity?.isChangingConfigurations != false) return

        // Only closes without a rating reach the listener; trackPrePromptClosed fires for every
        // dismissal that passes the check above.
        if (!hasRated) viewModel.listener?.onPrePromptDismissed()

        MM_AppReviewHelper.getAnalyticsWrapper().trackPrePromptClosed()
    }
}
