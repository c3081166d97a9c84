/*
 * Shows a rating prompt as a DialogFragment whose texts, colors, icon and two button callbacks are
 * all optional. Settings go from the Builder setters through build() into newInstance. newInstance
 * copies every non-null text and color into the fragment's argument Bundle, but hands the two
 * callbacks straight to fields on the instance. onCreate reads the arguments back into private
 * fields, onCreateView inflates the binding, and onViewCreated applies defaults and overrides
 * before wiring the buttons; onStart then sizes the window and paints its background. Each button
 * click runs its callback, if there is one, and then dismisses the dialog.
 */
package io.torverel.app.review

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import io.torverel.app.review.databinding.MmRatingPromptBinding
import io.torverel.commons.android.MM_UiUtils

/**
 * In-app rating prompt dialog with a button to rate the app, a button to contact support
 * and a close button.
 *
 * Use the [Builder] to configure the dialog before showing it.
 */
class MM_RatingPrompt : DialogFragment() {

    /**
     * Holds every setting as nullable so that null means "not configured" and the dialog keeps its
     * layout, resource or theme default for that element; no setter checks its value, and calling
     * a setter twice keeps the last value.
     */
    data class Builder (
        internal var appName: String? = null,
        internal var appIcon: Int? = null,
        internal var title: String? = null,
        internal var message: String? = null,
        internal var rateButtonLabel: String? = null,
        internal var contactSupportButtonLabel: String? = null,
        internal var backgroundColor: Int? = null,
        internal var primaryTextColor: Int? = null,
        internal var titleTextColor: Int? = null,
        internal var messageTextColor: Int? = null,
        internal var closeButtonColor: Int? = null,
        internal var rateButtonBackgroundColor: Int? = null,
        internal var rateButtonBackgroundResource: Int? = null,
        internal var rateButtonTextColor: Int? = null,
        internal var contactSupportTextColor: Int? = null,
        internal var rateAppButtonCallback: RateAppButtonCallback? = null,
        internal var contactSupportButtonCallback: ContactSupportButtonCallback? = null
    ) {

        /**
         * Each setter stores its argument and returns this same Builder, so calls chain, e.g.
         * Builder().appName(name).primaryTextColor(color).build().
         */
        fun appName(appName: String): Builder {
            this.appName = appName
            return this
        }

        fun appIcon(appIcon: Int): Builder {
            this.appIcon = appIcon
            return this
        }

        fun title(title: String): Builder {
            this.title = title
            return this
        }

        fun message(message: String): Builder {
            this.message = message
            return this
        }

        fun rateButtonLabel(rateButtonLabel: String): Builder {
            this.rateButtonLabel = rateButtonLabel
            return this
        }

        fun contactSupportButtonLabel(contactSupportButtonLabel: String): Builder {
            this.contactSupportButtonLabel = contactSupportButtonLabel
            return this
        }

        fun backgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun primaryTextColor(primaryTextColor: Int): Builder {
            this.primaryTextColor = primaryTextColor
            return this
        }

        fun titleTextColor(titleTextColor: Int): Builder {
            this.titleTextColor = titleTextColor
            return this
        }

        fun messageTextColor(messageTextColor: Int): Builder {
            this.messageTextColor = messageTextColor
            return this
        }

        fun closeButtonColor(closeButtonColor: Int): Builder {
            this.closeButtonColor = closeButtonColor
            return this
        }

        fun rateButtonBackgroundColor(rateButtonBackgroundColor: Int): Builder {
            this.rateButtonBackgroundColor = rateButtonBackgroundColor
            return this
        }

        fun rateButtonBackgroundResource(rateButtonBackgroundResource: Int): Builder {
            this.rateButtonBackgroundResource = rateButtonBackgroundResource
            return this
        }

        fun rateButtonTextColor(rateButtonTextColor: Int): Builder {
            this.rateButtonTextColor = rateButtonTextColor
            return this
        }

        fun contactSupportTextColor(contactSupportTextColor: Int): Builder {
            this.contactSupportTextColor = contactSupportTextColor
            return this
        }

        fun rateAppButtonCallback(rateAppButtonCallback: RateAppButtonCallback): Builder {
            this.rateAppButtonCallback = rateAppButtonCallback
            return this
        }

        fun contactSupportButtonCallback(contactSupportButtonCallback: ContactSupportButtonCallback): Builder {
            this.contactSupportButtonCallback = contactSupportButtonCallback
            return this
        }

        /**
         * Creates a new fragment on each call from the current values; the Builder stays usable,
         * so building twice gives two separate dialogs that share the same callback objects.
         */
        fun build(): MM_RatingPrompt {
            return newInstance(
                appName,
                appIcon,
                title,
                message,
                rateButtonLabel,
                contactSupportButtonLabel,
                backgroundColor,
                primaryTextColor,
                titleTextColor,
                messageTextColor,
                closeButtonColor,
                rateButtonBackgroundColor,
                rateButtonBackgroundResource,
                rateButtonTextColor,
                contactSupportTextColor,
                rateAppButtonCallback,
                contactSupportButtonCallback
            )
        }

    }

    companion object {

        /**
         * Bundle keys for the settings that can be stored in arguments, each key identical to its
         * constant name; the callbacks have no entry because they never go into the Bundle.
         */
        private enum class Arguments(val key: String) {
            APP_NAME("APP_NAME"),
            APP_ICON("APP_ICON"),
            TITLE_TEXT("TITLE_TEXT"),
            MESSAGE_TEXT("MESSAGE_TEXT"),
            RATE_BUTTON_TEXT("RATE_BUTTON_TEXT"),
            CONTACT_SUPPORT_BUTTON_TEXT("CONTACT_SUPPORT_BUTTON_TEXT"),
            BACKGROUND_COLOR("BACKGROUND_COLOR"),
            PRIMARY_TEXT_COLOR("PRIMARY_TEXT_COLOR"),
            TITLE_TEXT_COLOR("TITLE_TEXT_COLOR"),
            MESSAGE_TEXT_COLOR("MESSAGE_TEXT_COLOR"),
            CLOSE_BUTTON_COLOR("CLOSE_BUTTON_COLOR"),
            RATE_BUTTON_BACKGROUND_COLOR("RATE_BUTTON_BACKGROUND_COLOR"),
            RATE_BUTTON_BACKGROUND_RESOURCE("RATE_BUTTON_BACKGROUND_RESOURCE"),
            RATE_BUTTON_TEXT_COLOR("RATE_BUTTON_TEXT_COLOR"),
            CONTACT_SUPPORT_BUTTON_TEXT_COLOR("CONTACT_SUPPORT_BUTTON_TEXT_COLOR")
        }

        /**
         * Can also be called directly with named arguments. A null parameter leaves its key out of
         * the Bundle, which is what lets onCreate tell an unset value from a set one.
         */
        fun newInstance(
            appName: String? = null,
            appIcon: Int? = null,
            title: String? = null,
            message: String? = null,
            rateButtonLabel: String? = null,
            contactSupportButtonLabel: String? = null,
            backgroundColor: Int? = null,
            primaryTextColor: Int? = null,
            titleTextColor: Int? = null,
            messageTextColor: Int? = null,
            closeButtonColor: Int? = null,
            rateButtonBackgroundColor: Int? = null,
            rateButtonBackgroundResource: Int? = null,
            rateButtonTextColor: Int? = null,
            contactSupportTextColor: Int? = null,
            rateAppButtonCallback: RateAppButtonCallback? = null,
            contactSupportButtonCallback: ContactSupportButtonCallback? = null
        ): MM_RatingPrompt {
            val dialog = MM_RatingPrompt()
            val args = Bundle()
            // Strings use putString, and colors and resource ids use putInt; an empty string is
            // still stored here and only treated as unset later by the isNullOrEmpty checks in
            // onViewCreated.
            appName?.let { args.putString(Arguments.APP_NAME.key, it) }
            appIcon?.let { args.putInt(Arguments.APP_ICON.key, it) }
            title?.let { args.putString(Arguments.TITLE_TEXT.key, it) }
            message?.let { args.putString(Arguments.MESSAGE_TEXT.key, it) }
            rateButtonLabel?.let { args.putString(Arguments.RATE_BUTTON_TEXT.key, it) }
            contactSupportButtonLabel?.let { args.putString(Arguments.CONTACT_SUPPORT_BUTTON_TEXT.key, it) }
            backgroundColor?.let { args.putInt(Arguments.BACKGROUND_COLOR.key, it) }
            primaryTextColor?.let { args.putInt(Arguments.PRIMARY_TEXT_COLOR.key, it) }
            titleTextColor?.let { args.putInt(Arguments.TITLE_TEXT_COLOR.key, it) }
            messageTextColor?.let { args.putInt(Arguments.MESSAGE_TEXT_COLOR.key, it) }
            closeButtonColor?.let { args.putInt(Arguments.CLOSE_BUTTON_COLOR.key, it) }
            rateButtonBackgroundColor?.let { args.putInt(Arguments.RATE_BUTTON_BACKGROUND_COLOR.key, it) }
            rateButtonBackgroundResource?.let { args.putInt(Arguments.RATE_BUTTON_BACKGROUND_RESOURCE.key, it) }
            rateButtonTextColor?.let { args.putInt(Arguments.RATE_BUTTON_TEXT_COLOR.key, it) }
            contactSupportTextColor?.let { args.putInt(Arguments.CONTACT_SUPPORT_BUTTON_TEXT_COLOR.key, it) }
            // Callbacks are object references, so they go on the instance rather than into the
            // arguments; they last only as long as this fragment object, and a fragment rebuilt
            // from its arguments alone starts with both callbacks null.
            dialog.rateAppButtonCallback = rateAppButtonCallback
            dialog.contactSupportButtonCallback = contactSupportButtonCallback
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Single-method callback run when the rate button is tapped, just before the dialog closes.
     */
    interface RateAppButtonCallback {
        fun invoke()
    }

    /**
     * Single-method callback run when the contact support button is tapped, just before the dialog
     * closes.
     */
    interface ContactSupportButtonCallback {
        fun invoke()
    }

    /**
     * These fields mirror the Builder settings and are filled only in onCreate from the arguments;
     * a field left null keeps the default for its element.
     */
    private var appName: String? = null
    private var appIcon: Int? = null

    private var title: String? = null
    private var message: String? = null
    private var rateButtonLabel: String? = null
    private var contactSupportButtonLabel: String? = null

    private var backgroundColor: Int? = null
    private var primaryTextColor: Int? = null
    private var titleTextColor: Int? = null
    private var messageTextColor: Int? = null
    private var closeButtonColor: Int? = null
    private var rateButtonBackgroundColor: Int? = null
    private var rateButtonBackgroundResource: Int? = null
    private var rateButtonTextColor: Int? = null
    private var contactSupportTextColor: Int? = null

    /**
     * Non-null only between onCreateView and onDestroyView; onViewCreated reads it through let, so
     * nothing is applied if it is absent.
     */
    private var binding: MmRatingPromptBinding? = null

    /**
     * Public and settable after construction; the click listeners read these properties at tap
     * time, so a value assigned after the view is built still takes effect.
     */
    var rateAppButtonCallback: RateAppButtonCallback? = null
    var contactSupportButtonCallback: ContactSupportButtonCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callbacks can't go in the arguments: the same prompt, with them, outlives a configuration change
        @Suppress("DEPRECATION")
        retainInstance = true

        // Every key is checked with containsKey first because getInt returns 0 for a missing key,
        // and 0 is also a valid color (transparent). Without the check, an unset color would
        // become 0 and skip its fallback. For example, with no BACKGROUND_COLOR key,
        // backgroundColor stays null and onStart uses white, while a caller-set 0 is kept as 0.
        arguments?.let { args ->
            if (args.containsKey(Arguments.APP_NAME.key)) {
                appName = args.getString(Arguments.APP_NAME.key)
            }
            if (args.containsKey(Arguments.APP_ICON.key)) {
                appIcon = args.getInt(Arguments.APP_ICON.key)
            }
            if (args.containsKey(Arguments.TITLE_TEXT.key)) {
                title = args.getString(Arguments.TITLE_TEXT.key)
            }
            if (args.containsKey(Arguments.MESSAGE_TEXT.key)) {
                message = args.getString(Arguments.MESSAGE_TEXT.key)
            }
            if (args.containsKey(Arguments.RATE_BUTTON_TEXT.key)) {
                rateButtonLabel = args.getString(Arguments.RATE_BUTTON_TEXT.key)
            }
            if (args.containsKey(Arguments.CONTACT_SUPPORT_BUTTON_TEXT.key)) {
                contactSupportButtonLabel = args.getString(Arguments.CONTACT_SUPPORT_BUTTON_TEXT.key)
            }
            if (args.containsKey(Arguments.BACKGROUND_COLOR.key)) {
                backgroundColor = args.getInt(Arguments.BACKGROUND_COLOR.key)
            }
            if (args.containsKey(Arguments.PRIMARY_TEXT_COLOR.key)) {
                primaryTextColor = args.getInt(Arguments.PRIMARY_TEXT_COLOR.key)
            }
            if (args.containsKey(Arguments.TITLE_TEXT_COLOR.key)) {
                titleTextColor = args.getInt(Arguments.TITLE_TEXT_COLOR.key)
            }
            if (args.containsKey(Arguments.MESSAGE_TEXT_COLOR.key)) {
                messageTextColor = args.getInt(Arguments.MESSAGE_TEXT_COLOR.key)
            }
            if (args.containsKey(Arguments.CLOSE_BUTTON_COLOR.key)) {
                closeButtonColor = args.getInt(Arguments.CLOSE_BUTTON_COLOR.key)
            }
            if (args.containsKey(Arguments.RATE_BUTTON_BACKGROUND_COLOR.key)) {
                rateButtonBackgroundColor = args.getInt(Arguments.RATE_BUTTON_BACKGROUND_COLOR.key)
            }
            if (args.containsKey(Arguments.RATE_BUTTON_BACKGROUND_RESOURCE.key)) {
                rateButtonBackgroundResource = args.getInt(Arguments.RATE_BUTTON_BACKGROUND_RESOURCE.key)
            }
            if (args.containsKey(Arguments.RATE_BUTTON_TEXT_COLOR.key)) {
                rateButtonTextColor = args.getInt(Arguments.RATE_BUTTON_TEXT_COLOR.key)
            }
            if (args.containsKey(Arguments.CONTACT_SUPPORT_BUTTON_TEXT_COLOR.key)) {
                contactSupportTextColor= args.getInt(Arguments.CONTACT_SUPPORT_BUTTON_TEXT_COLOR.key)
            }
        }
    }

    /**
     * The dialog's window exists by this point, so its size and background are applied here; this
     * runs on every start of the fragment, not only the first.
     */
    override fun onStart() {
        super.onStart()

        // Set the fixed width of the dialog and a rounded background in the configured
        // color, white by default
        dialog?.window?.apply {
            setLayout(MM_UiUtils.dpToPx(requireContext(), 340f), ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(MM_UiUtils.getColoredDrawable(requireContext(),
                R.drawable.mm_rounded_rectangle_12dp,
                backgroundColor ?: Color.WHITE
            ))
        }
    }

    /**
     * FEATURE_NO_TITLE has to be requested before the dialog's content view is set, so it is
     * applied here on the newly created dialog rather than later in onViewCreated or onStart.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    /**
     * The layout is inflated with attachToParent false, because the DialogFragment places the
     * returned root into its dialog itself; the binding is kept for onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return MmRatingPromptBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    /**
     * With retainInstance the fragment object can outlive its views, so the binding is cleared
     * here to stop it holding on to the destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.let { binding ->

            // App icon
            appIcon?.let {
                binding.appIcon.setImageResource(it)
            }

            // Default text built from the app name
            if (!appName.isNullOrEmpty()) {
                // Both strings take the app name as a format argument; with a null or empty name,
                // the title and message from the layout stay as they are.
                binding.title.text = getString(R.string.mm_rating_prompt_title, appName)
                binding.message.text = getString(R.string.mm_rating_prompt_message, appName)
            }

            // Override defaults with user provided title, message and button text
            if (!title.isNullOrEmpty()) {
                // An explicit title, message or label wins over the app-name text because it is
                // applied afterwards; an empty string counts as not set and leaves the earlier
                // text in place.
                binding.title.text = title
            }
            if (!message.isNullOrEmpty()) {
                binding.message.text = message
            }
            if (!rateButtonLabel.isNullOrEmpty()) {
                binding.buttonRate.text = rateButtonLabel
            }
            if (!contactSupportButtonLabel.isNullOrEmpty()) {
                binding.buttonSupport.text = contactSupportButtonLabel
            }

            // Override defaults with user provided colors for text and buttons
            val primaryTextColorDefault = resources.getColor(R.color.mm_text_primary)

            // Each element takes its own color first, then the shared primaryTextColor, then the
            // resource default. For example, with primaryTextColor red, closeButtonColor blue and
            // no title or message color, the close icon is blue while the title and message are
            // red.
            MM_UiUtils.tintImageView(binding.buttonClose, closeButtonColor ?: primaryTextColor ?: primaryTextColorDefault)
            binding.title.setTextColor(titleTextColor ?: primaryTextColor ?: primaryTextColorDefault)
            binding.message.setTextColor(messageTextColor ?: primaryTextColor ?: primaryTextColorDefault)
            // The rate and support button text colors have no primary fallback; when they are
            // unset, the layout's own colors remain.
            rateButtonTextColor?.let { binding.buttonRate.setTextColor(it) }
            // A background resource takes precedence over a background color. If neither is set,
            // the pill drawable is tinted with the accent color read from the view's context.
            if (rateButtonBackgroundResource != null) {
                // The !! is needed because Kotlin cannot smart-cast a mutable property after a
                // null check; the value is not null here.
                binding.buttonRate.setBackgroundResource(rateButtonBackgroundResource!!)
            } else {
                val rateButtonColor = rateButtonBackgroundColor ?: accentColorFromAttribute(view.context)
                binding.buttonRate.background = MM_UiUtils.getColoredDrawable(binding.buttonRate.context, R.drawable.mm_pill, rateButtonColor)
            }
            contactSupportTextColor?.let { binding.buttonSupport.setTextColor(it) }

            // Add button click listeners
            binding.buttonClose.setOnClickListener {
                close()
            }
            binding.buttonRate.setOnClickListener {
                // The callback is skipped when null, and the dialog closes either way; the
                // callback runs first, before the dismissal starts.
                rateAppButtonCallback?.invoke()
                close()
            }
            binding.buttonSupport.setOnClickListener {
                contactSupportButtonCallback?.invoke()
                close()
            }
        }

    }

    /**
     * dismissAllowingStateLoss lets a click that arrives after the activity has saved its state
     * dismiss without throwing; in exchange, that dismissal is not recorded in the saved state.
     */
    private fun close() {
        dismissAllowingStateLoss()
    }

    /**
     * Looks up colorAccent through obtainStyledAttributes and recycles the TypedArray afterwards,
     * as that API requires; if the attribute yields no color, the result is 0, which gives a
     * transparent tint.
     */
    private fun accentColorFromAttribute(context: Context): Int {
        val typedValue = TypedValue()
        val attributes = context.obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorAccent))
        val color = attributes.getColor(0, 0)
        attributes.recycle()
        return color
    }

}
