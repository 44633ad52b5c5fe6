/*
 * Shows one story as a card built entirely in code. A ConstraintLayout stacks the thumbnail, a
 * translucent dark overlay, a centred play icon and a label pinned to the bottom. The public
 * properties restyle the label or show and hide the children through their setters. onMeasure
 * picks a label text size from the card height before the normal measure runs. loadStory sets the
 * label text and loads the thumbnail with Picasso.
 */
package com.telverio.androidsdk.ui.card

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.telverio.androidsdk.R
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.extensions.getDp
import com.telverio.androidsdk.extensions.pxToDp
import com.squareup.picasso.Picasso

class StoryCardItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * A null value only stores null and leaves the label's current face. A non-null value is
     * applied without the bold style that the label gets when it is built.
     */
    var typeface: Typeface? =null
        set(value) {
            field = value
            value?.let {
                labelView.setTypeface(value)
            }
        }

    var labelColor: Int = Color.WHITE
        set(value) {
            field = value
            labelView.setTextColor(value)
        }

    var hasPlayButton = true
        set(value) {
            field = value
            playButtonView.visibility = if (value) View.VISIBLE else View.GONE
        }

    var withLabel = true
        set(value) {
            field = value
            labelView.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * -1 lets onMeasure size the text from the card height. Any other value is used directly as
     * the label's text size.
     */
    var labelSize : Float = -1f

    var hasOverlay: Boolean = true
        set(value) {
            field = value
            overlayView.visibility = if (value) View.VISIBLE else View.GONE
        }

    private val imageView = ImageView(context).apply {
        id = View.generateViewId()
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * The label is built while typeface is still null, so it starts with the default face in bold.
     */
    private val labelView = TextView(context).apply {
        id = View.generateViewId()
        maxLines = 4
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        gravity = Gravity.BOTTOM
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(labelColor)
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private val overlayView = View(context).apply {
        id = View.generateViewId()
        setBackgroundColor(Color.parseColor("#33000000"))
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private val playButtonView = ImageView(context).apply {
        id = View.generateViewId()
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_join_play_arrow))
        layoutParams = FrameLayout.LayoutParams(getDp(50), getDp(50))
        // hasPlayButton is still at its initial true here, so the icon starts out visible.
        visibility = if (hasPlayButton) View.VISIBLE else View.GONE

    }

    init {
        val constraintLayout = ConstraintLayout(context)
        constraintLayout.id = View.generateViewId()
        // Children are added back to front, so the overlay darkens the image and the play icon and
        // label draw above both.
        constraintLayout.addView(imageView)
        constraintLayout.addView(overlayView)
        constraintLayout.addView(playButtonView)
        constraintLayout.addView(labelView)
        addView(constraintLayout)

        ConstraintSet().apply {
            // The set is cloned only after every child is added, so it knows each child's
            // generated id.
            clone(constraintLayout)
            connect(imageView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(imageView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(imageView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(imageView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            //overlay
            connect(overlayView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(overlayView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(overlayView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(overlayView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            //labelView
            connect(labelView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, getDp(8))
            connect(labelView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, getDp(8))
            connect(labelView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, getDp(8))

            //playButton
            centerHorizontally(playButtonView.id, ConstraintSet.PARENT_ID)
            centerVertically(playButtonView.id, ConstraintSet.PARENT_ID)
        }.applyTo(constraintLayout)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // When the label is shown, the bottom band is 30% of the height. A height of 400 px gives
        // 400 - 280 = 120 px, and labelHeight is a quarter of that, 30 px.
        val paddingBottom = if (withLabel) (height-(height.times(0.7/1)).toInt()) else 0
        val labelHeight = paddingBottom/4f
        var size = context.pxToDp(labelHeight)

        // The auto size is clamped to the range 15 to 20; for example, 30 px at a density of 2
        // gives 15, which stays 15. The size is set before super.onMeasure, so the measure uses
        // it.
        labelView.textSize = if (labelSize.toInt() == -1)20f.coerceAtMost(size).coerceAtLeast(15f) else labelSize
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun loadStory(story: StoryValue) {
        labelView.text = story.containersLabel
        val placeholder = ContextCompat.getDrawable(context, R.drawable.join_stories_placeholder)
        // If the placeholder drawable cannot be resolved, no thumbnail request is made at all.
        if (placeholder != null) {
            // Picasso loads the image asynchronously. The placeholder shows while the image loads
            // and stays if loading fails.
            Picasso.get()
                .load(story.thumbnail)
                .placeholder(
                    placeholder
                )
                .error(
                    placeholder
                )
                .into(imageView)
        }
    }
}
