/*
 * Opens the player container with a circular reveal centred on a point taken from the thumb, and
 * closes it by shrinking the reveal to a point. start brings the thumb's and the parent's visible
 * rectangles into parent-local coordinates and nudges the thumb rectangle by part of its height.
 * It then passes both rectangles to the opening or closing routine. Each routine plays a reveal
 * with X and Y animators as one AnimatorSet, held in currentAnimator until it ends or is
 * cancelled, and reports its direction to the listener saved by the latest start.
 */
package com.telverio.androidsdk.ui.player.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.DecelerateInterpolator

import com.telverio.androidsdk.ui.thumb.StoryThumbLayout

/**
 * Animation handler for animation from thumb.
 *
 * @property animatedView player container
 * @property thumbView thumb view which starts player
 * @property containerView parent of thumb view which starts player
 */
internal class StoryPlayerFromThumbAnimationHandler(
    private val animatedView: View,
    private val thumbView: View,
    private val containerView: View
) : StoryPlayerAnimationHandler {

    private var animationDuration = 300 //ms

    private var currentAnimator: Animator? = null
    private var listener: StoryPlayerAnimationListener? = null
    /**
     * Fixed at construction as the thumb's x plus half its width in whole pixels, e.g. x 20 and
     * width 101 give 70; later thumb moves do not change it.
     */
    private val centerX: Float = thumbView.x + thumbView.width / 2
    /**
     * The label's height when the thumb is a StoryThumbLayout with a label, otherwise 0; also
     * fixed at construction.
     */
    private val labelOffset: Float = (thumbView as? StoryThumbLayout)
        ?.labelView
        ?.let {
            it.height.toFloat()
        } ?: 0f

    override fun start(forward: Boolean, listener: StoryPlayerAnimationListener?) {
        this.listener = listener
        // The listener field is already replaced, so an interrupted set reports its cancel to this
        // new listener.
        currentAnimator?.cancel()

        val startBounds = Rect()
        val finalBounds = Rect()
        val globalOffset = Point()

        // Both rectangles are read in window coordinates, then shifted by the parent's offset into
        // parent-local ones.
        thumbView.getGlobalVisibleRect(startBounds)
        containerView.getGlobalVisibleRect(finalBounds, globalOffset)
        startBounds.offset(-globalOffset.x, -globalOffset.y)
        finalBounds.offset(-globalOffset.x, -globalOffset.y)

        val startBoundsF = RectF(startBounds)
        val finalBoundsF = RectF(finalBounds)
        // 35% of the thumb height, e.g. 70 for a 200-pixel thumb.
        val offset = ((startBoundsF.height() * 0.7) / 2).toFloat()
        // A thumb whose left edge passes half the parent's right edge is nudged left, otherwise
        // right (right 1080 and left 600 give 530). The top always moves down.
        if (startBoundsF.left > finalBoundsF.right / 2) {
            startBoundsF.left -= offset
        } else {
            startBoundsF.left += offset
        }
        startBoundsF.top += offset

        if (forward) {
            openAnimation(startBoundsF, finalBoundsF)
        } else {
            closingAnimation(startBoundsF, finalBoundsF)
        }
    }

    /**
     * Run animation of opening player
     *
     * @param startBoundsF start position of animation.
     * @param finalBoundsF end position of animation.
     */
    private fun openAnimation(startBoundsF: RectF, finalBoundsF: RectF) {
        val centerY = thumbView.y + thumbView.height / 2
        // Distance of the thumb centre from 0,0, e.g. a centre of (300, 400) gives 500; centerY is
        // reread on each opening.
        val startRadius = Math.hypot(centerX.toDouble(), centerY.toDouble()).toFloat()
        // Measured now; a container not yet laid out gives 0, so the reveal ends at radius 0.
        val finishRadius = Math.max(animatedView.width, animatedView.height)

        // The centre's y is the nudged thumb top raised by half the label height;
        // createCircularReveal treats the centre as container-local coordinates.
        val startY = startBoundsF.top - labelOffset / 2
        val revealAnimator = ViewAnimationUtils.createCircularReveal(
            animatedView,
            centerX.toInt(),
            startY.toInt(),
            startRadius,
            finishRadius.toFloat()
        )
        val animatorX = ObjectAnimator.ofFloat(animatedView, View.X, finalBoundsF.left)
        val animatorY = ObjectAnimator.ofFloat(animatedView, View.Y, finalBoundsF.top)

        val set = AnimatorSet()
        val builder = set.play(revealAnimator)
        builder.with(animatorX)
        builder.with(animatorY)
        set.duration = animationDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                currentAnimator = null
                listener?.onAnimationEnded(true)
            }

            override fun onAnimationCancel(animation: Animator) {
                currentAnimator = null
                listener?.onAnimationCanceled(true)
            }
        })
        set.start()
        currentAnimator = set
        animatedView.visibility = View.VISIBLE
    }

    /**
     * Run animation of closing player
     *
     * @param startBoundsF start position of animation.
     * @param finalBoundsF end position of animation.
     */
    private fun closingAnimation(startBoundsF: RectF, finalBoundsF: RectF) {
        // Closing shrinks the reveal from the larger container dimension to 0 around the opening's
        // centre.
        val startRadius = Math.max(animatedView.width, animatedView.height)
        val endRadius = 0f

        val startY = startBoundsF.top - labelOffset / 2
        val revealAnimator = ViewAnimationUtils.createCircularReveal(
            animatedView,
            centerX.toInt(),
            startY.toInt(),
            startRadius.toFloat(),
            endRadius
        )

        // animatorX and animatorY hold X and Y at the thumb position, while animatorXRes and
        // animatorYRes target the parent top-left; all four start together in one set.
        val animatorX = ObjectAnimator.ofFloat(animatedView, View.X, thumbView.x, thumbView.x)
        val animatorY = ObjectAnimator.ofFloat(animatedView, View.Y, thumbView.y, thumbView.y)
        val animatorXRes = ObjectAnimator.ofFloat(animatedView, View.X, finalBoundsF.left)
        val animatorYRes = ObjectAnimator.ofFloat(animatedView, View.Y, finalBoundsF.top)

        val set = AnimatorSet()
        val builder = set.play(revealAnimator)
        builder.with(animatorX)
        builder.with(animatorY)
        builder.with(animatorXRes)
        builder.with(animatorYRes)
        set.duration = animationDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Hiding on cancel too leaves the container GONE when a newer run interrupts the
                // close.
                animatedView.visibility = View.GONE
                currentAnimator = null
                listener?.onAnimationEnded(false)
            }

            override fun onAnimationCancel(animation: Animator) {
                animatedView.visibility = View.GONE
                currentAnimator = null
                listener?.onAnimationCanceled(false)
            }
        })
        set.start()
        currentAnimator = set
    }
}
