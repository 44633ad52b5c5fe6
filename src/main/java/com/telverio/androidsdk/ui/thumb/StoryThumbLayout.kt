package com.telverio.androidsdk.ui.thumb

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.squareup.picasso.Picasso
import com.telverio.androidsdk.R
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.ui.thumb.transform.CropCircleTransform

/**
 * One story's thumb in the thumb widget: a round thumbnail inside a ring of [loaderColors] over an
 * inner ring of [loaderInnerViewColor], with its label below. A tap starts the loader until
 * [stopLoading]; [setStoryViewed] swaps the ring for the "story viewed" indicator.
 */
class StoryThumbLayout(context: Context) : LinearLayout(context) {

    /**
     * With a label the thumb takes the top 70% of the height and the label the rest
     */
    var withLabel: Boolean = true
        set(value) {
            field = value
            // Gone frees the label's space, and onMeasure then gives the thumb the whole height.
            labelView.visibility = if (value) View.VISIBLE else View.GONE
            requestLayout()
        }

    var typeface: Typeface? = null
        set(value) {
            field = value
            labelView.typeface = value
        }

    @ColorInt
    var labelColor: Int = Color.BLACK
        set(value) {
            field = value
            labelView.setTextColor(value)
        }

    /**
     * Colors of the outer ring, swept around the thumb; the first one also colors the loader
     */
    var loaderColors: IntArray = intArrayOf(Color.RED, Color.BLUE)
        set(value) {
            field = value
            // The ring's drawable is replaced at once.
            loaderRing.background = oval(value)
        }

    var loaderInnerViewWidth: Int = 8
        set(value) {
            field = value
            // The width only takes effect in onMeasure, so a new layout pass is needed.
            requestLayout()
        }

    var loaderInnerViewColor: IntArray = intArrayOf(Color.TRANSPARENT)
        set(value) {
            field = value
            innerRing.background = oval(value)
        }

    var loaderWidth: Int = 8
        set(value) {
            field = value
            requestLayout()
        }

    @ColorInt
    var storyViewedIndicatorColor: Int = Color.GRAY

    /**
     * Alpha from 0 to 255; while loading the indicator uses 255.
     */
    var storyViewedIndicatorAlpha: Int = 250

    /**
     * Laid over the thumbnail while the story is loading
     */
    @ColorInt
    var thumbViewOverlayColor: Int = Color.parseColor("#BB4C4C4C")
        set(value) {
            field = value
            overlayView.background = oval(intArrayOf(value))
        }

    /**
     * Kept apart from the display, so a change during loading shows once the loader stops.
     */
    private var viewed = false

    private val loaderRing = View(context)
    private val innerRing = View(context)
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // The oval outline keeps the placeholder round too, not only the transformed image.
        background = oval(intArrayOf(Color.TRANSPARENT))
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
    }
    private val overlayView = View(context).apply { visibility = View.GONE }
    private val indicator = StoryThumbViewedIndicator(context).apply { visibility = View.GONE }
    private val thumbView = FrameLayout(context)

    val labelView = TextView(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Added in this order, so each draws over the ones before: the overlay darkens the image
        // and the indicator covers all. Sizes stay 0 until onMeasure.
        listOf(loaderRing, innerRing, imageView, overlayView, indicator).forEach { thumbView.addView(it, FrameLayout.LayoutParams(0, 0)) }
        addView(thumbView, LayoutParams(0, 0))
        addView(labelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Assigning each property to itself runs its setter, so the default colors get their
        // drawables.
        loaderColors = loaderColors
        loaderInnerViewColor = loaderInnerViewColor
        thumbViewOverlayColor = thumbViewOverlayColor
        // The label color setter has not run yet, so its default is applied here.
        labelView.setTextColor(labelColor)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The thumb is a square as wide as 70% of the height with a label, or the whole height
        // without one, and never wider than the item.
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // E.g. a height of 200 with a label gives 140, and an item 100 wide cuts it to 100.
        val size = minOf(if (withLabel) (height * 0.7).toInt() else height, MeasureSpec.getSize(widthMeasureSpec))
        resize(thumbView, size, 0)
        resize(loaderRing, size, 0)
        resize(indicator, size, 0)
        // The inner ring is inset by the loader width and the image by both widths, e.g. size 140
        // with 8 and 8 gives 124 and 108.
        resize(innerRing, size, loaderWidth)
        resize(imageView, size, loaderWidth + loaderInnerViewWidth)
        resize(overlayView, size, loaderWidth + loaderInnerViewWidth)
        // The sizes are set before the children are measured with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Shows [story] and hands it to [onClick] on a tap, once the loader has started.
     */
    fun loadStory(story: StoryValue, onClick: (StoryValue) -> Unit) {
        labelView.text = story.containersLabel
        // The placeholder shows while the image loads and when it fails.
        Picasso.get()
            .load(story.thumbnail)
            .placeholder(R.drawable.join_stories_placeholder)
            .error(R.drawable.join_stories_placeholder)
            .transform(CropCircleTransform())
            .into(imageView)
        // Replaces any earlier click listener, so a reused thumb opens the story it last loaded.
        setOnClickListener {
            // The loader starts before onClick, so it shows while the story opens.
            startLoading()
            onClick(story)
        }
    }

    private fun startLoading() {
        overlayView.visibility = View.VISIBLE
        // The indicator takes the ring's place as the loader while the story loads.
        loaderRing.visibility = View.INVISIBLE
        // With no loader colors the viewed color is used.
        indicator.updateColor(loaderColors.firstOrNull() ?: storyViewedIndicatorColor)
        indicator.updateAlpha(255)
        indicator.visibility = View.VISIBLE
        indicator.start()
    }

    fun stopLoading() {
        // Stopped first, so showViewedState sees the loader as ended.
        indicator.stop()
        overlayView.visibility = View.GONE
        showViewedState()
    }

    /**
     * Shows the "story viewed" ring in [storyViewedIndicatorColor] and [storyViewedIndicatorAlpha],
     * or the loader ring again when [viewed] is false.
     */
    fun setStoryViewed(viewed: Boolean = true) {
        this.viewed = viewed
        // While loading, only the flag is kept; stopLoading shows it.
        if (!indicator.isStarted) showViewedState()
    }

    private fun showViewedState() {
        // The same indicator serves as loader and viewed ring, so it is set back to the viewed
        // color and alpha here.
        loaderRing.visibility = if (viewed) View.INVISIBLE else View.VISIBLE
        indicator.visibility = if (viewed) View.VISIBLE else View.GONE
        indicator.updateColor(storyViewedIndicatorColor)
        indicator.updateAlpha(storyViewedIndicatorAlpha)
    }

    /**
     * Sizes a part of the thumb in place, [margin] inside a square of [size], centered.
     */
    private fun resize(view: View, size: Int, margin: Int) {
        (view.layoutParams as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
        // The thumb frame has LinearLayout params and gets no gravity above; its parent centers
        // it. A margin larger than half the size gives 0, not a negative size.
        view.layoutParams.width = (size - 2 * margin).coerceAtLeast(0)
        view.layoutParams.height = (size - 2 * margin).coerceAtLeast(0)
    }

    /**
     * A new drawable on each call, so no two views share one.
     */
    private fun oval(colors: IntArray) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        gradientType = GradientDrawable.SWEEP_GRADIENT
        // A sweep gradient needs two colors, so a single one is doubled into a solid oval.
        val solid = colors.firstOrNull() ?: Color.TRANSPARENT
        // An empty array gives a fully transparent oval; two or more colors sweep in their order.
        setColors(if (colors.size > 1) colors else intArrayOf(solid, solid))
    }
}
