/*
 * Provides static view helpers for status bar height, dp and px conversion, tinting drawables and
 * image views, and a visibility check. The status bar height is the larger of a system dimension
 * resource and the top status bar inset reported to a view. On API 32 and up that inset is cached
 * per orientation in two process-wide fields, so the first call for an orientation waits for an
 * insets listener and later calls answer at once. The tint helpers share one path:
 * getColoredDrawable multiplies a white drawable by the target color, and tintImageView uses it
 * only below API 21.
 */
package io.torverel.commons.android

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.JvmStatic
import kotlin.math.max

@Suppress("DEPRECATION")
object MM_UiUtils
{
    // Cached top status bar inset in pixels; 0 means not measured yet. Only the insets listener
    // writes these fields and nothing clears them, so they last for the process.
    private var statusBarHeightLandscape = 0
    private var statusBarHeightPortrait = 0

    /**
     * @param callback Receives the status bar height. From API 32 or higher, when the height
     * for the current orientation is not known yet, it is delivered through the listener
     * registered in [ViewCompat.setOnApplyWindowInsetsListener].
     */
    @JvmStatic
    fun getStatusBarHeight(activity: Activity?, callback: ((Int) -> Unit)?)
    {
        // The activity's content root is the view that gets the insets listener. A null activity
        // gives a null view, and the context check below then returns without calling back.
        val contentView = activity?.findViewById<View>(android.R.id.content)
        getStatusBarHeight(activity, contentView, callback)
    }

    /**
     * @param callback Receives the status bar height. From API 32 or higher, when the height
     * for the current orientation is not known yet, it is delivered through the listener
     * registered in [ViewCompat.setOnApplyWindowInsetsListener].
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context?, view: View?, callback: ((Int) -> Unit)?)
    {
        // With no context the callback is never invoked.
        if (context == null) return
        // Resource value, or 0 when the dimension is not found. It is also the floor for every
        // result below.
        var oldWay = getStatusBarHeightUpToApi31(context)
        // API 32+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2)
        {
            val isLandscape = Configuration.ORIENTATION_LANDSCAPE ==
                    context.resources.configuration.orientation
            // The listener route is taken only when this orientation's cache is still 0 or less
            // and there is a view to listen on. With a null view and no cache, the resource value
            // is returned directly.
            if ((isLandscape && statusBarHeightLandscape <= 0 ||
                !isLandscape && statusBarHeightPortrait <= 0) && view != null)
            {
                // This replaces any insets listener already set on the view. It stays installed,
                // so each later insets dispatch updates the cache and invokes the callback again.
                ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                    val systemInsets =
                        insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                    // The orientation was read when the listener was set, so the value goes into
                    // that orientation's slot.
                    if (isLandscape) statusBarHeightLandscape = systemInsets
                    else statusBarHeightPortrait = systemInsets
                    // Always return the highest
                    callback?.invoke(max(systemInsets, oldWay))
                    // Returned unchanged so the insets are not consumed and still reach the
                    // children.
                    insets
                }
                // Forces an insets dispatch so the listener runs even if insets were already
                // applied.
                ViewCompat.requestApplyInsets(view)
                return // the callback is called from the listener
            }
            // Always return the highest
            oldWay = max(
                if (isLandscape) statusBarHeightLandscape
                else statusBarHeightPortrait,
                oldWay
            )
        }
        callback?.invoke(oldWay)
    }

    private fun getStatusBarHeightUpToApi31(context: Context): Int
    {
        var result = 0
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such resource exists, which leaves the result at 0.
        if (resourceId > 0)
        {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Convert the specified dp into pixels.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float) =
        (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Convert the specified pixels into dp.
     */
    @JvmStatic
    fun dpFromPx(context: Context, px: Float) =
        px / context.resources.displayMetrics.density

    // Loads the resource and applies the same tint as the overload below. Returns null when the
    // resource cannot be loaded.
    @JvmStatic
    fun getColoredDrawable(context: Context, whiteDrawableResId: Int, targetColor: Int): Drawable?
    {
        val white = ContextCompat.getDrawable(context, whiteDrawableResId)
        if (targetColor != Color.WHITE && white != null)
        {
            // The filter multiplies each RGB channel by the matching target channel over 255 and
            // adds 0. White pixels become exactly the target color, and a grey of 128 under a
            // target red of 200 becomes about 100.
            val colorFilter = LightingColorFilter(targetColor, 0)
            // mutate() gives this drawable its own state, so the filter does not spread to other
            // drawables loaded from the same resource.
            white.mutate().colorFilter = colorFilter
            // The color filter leaves alpha alone, so the target's alpha is set as the opacity of
            // the whole drawable.
            white.alpha = Color.alpha(targetColor)
        }
        return white
    }

    @JvmStatic
    fun getColoredDrawable(whiteDrawable: Drawable, targetColor: Int): Drawable
    {
        // Opaque white multiplies every channel by 255/255, so the drawable is returned untouched.
        // A translucent white is not equal to Color.WHITE and is still filtered.
        if (targetColor != Color.WHITE)
        {
            val colorFilter = LightingColorFilter(targetColor, 0)
            whiteDrawable.mutate().colorFilter = colorFilter
            whiteDrawable.alpha = Color.alpha(targetColor)
        }
        return whiteDrawable
    }

    @JvmStatic
    fun tintImageView(imageView: ImageView, color: Int)
    {
        // From API 21 the framework tint list does the work without replacing the drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            imageView.imageTintList = ColorStateList.valueOf(color)
        }
        else
        {
            // Below API 21, an ImageView with no drawable is left untinted.
            val drawable = imageView.drawable
            if (drawable != null)
            {
                val newDrawable = getColoredDrawable(drawable, color)
                imageView.setImageDrawable(newDrawable)
                ViewCompat.setBackgroundTintList(imageView, ColorStateList.valueOf(color))
            }
        }
    }

    @JvmStatic
    fun isViewVisibleWithinContainer(view: View, containerView: View): Boolean
    {
        val intersection = Rect()
        // Fills the rect with the container's hit rectangle in its parent's coordinates.
        containerView.getHitRect(intersection)
        // getLocalVisibleRect overwrites the rect with the visible part of the view in its own
        // coordinates. It returns true when any part of the view is visible.
        return view.getLocalVisibleRect(intersection)
    }
}
