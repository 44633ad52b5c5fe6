/*
 * Moves the player container between a start point and its parent's visible top-left. Unless the
 * origin is BOTTOM, it also scales the container from zero about a pivot chosen by the origin.
 * start turns the parent's visible rectangle and a start point into parent-local coordinates, then
 * hands them to the forward or backward runner. Each runner plays one AnimatorSet, holds it in
 * currentAnimator until it ends or is cancelled, and reports its direction to the listener saved
 * by the latest start. The backward run then hides the container.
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
import android.view.animation.DecelerateInterpolator

import com.telverio.androidsdk.config.PlayerStandaloneAnimationOrigin

/**
 * Animation handler for animation from parent.
 *
 * @property animatedView player container
 * @property containerView parent of thumb view which starts player
 * @property animationOrigin origin of root container
 */
internal class StoryPlayerFromParentAnimationHandler(
    private val animatedView: View,
    private val containerView: View,
    private val animationOrigin: PlayerStandaloneAnimationOrigin
) : StoryPlayerAnimationHandler {

    private var animationDuration = 150 //ms

    /**
     * The set now running, or null; start cancels it so an older set stops before a new one takes
     * over the same properties.
     */
    private var currentAnimator: Animator? = null
    private var listener: StoryPlayerAnimationListener? = null

    override fun start(forward: Boolean, listener: StoryPlayerAnimationListener?) {
        // The field changes before the cancel below, so an interrupted set reports
        // onAnimationCanceled to this new listener.
        this.listener = listener
        currentAnimator?.cancel()

        val startBounds = Rect()
        val finalBounds = Rect()
        val globalOffset = Point()

        // Fills finalBounds with the parent's visible area in window coordinates, and globalOffset
        // with its window offset.
        containerView.getGlobalVisibleRect(finalBounds, globalOffset)
        // startBounds is empty at 0,0, so the offset alone sets the start point. Bottom origins
        // start just below the parent (y 1920 for a 1920-pixel parent); the others start at the
        // window origin in parent coordinates.
        if (isAnimationFromBottom()) {
            startBounds.offset(-globalOffset.x, containerView.height)
        } else {
            startBounds.offset(-globalOffset.x, -globalOffset.y)
        }
        // A fully visible parent at window (0, 200) ends here with left and top both 0.
        finalBounds.offset(-globalOffset.x, -globalOffset.y)

        val finalBoundsF = RectF(finalBounds)
        val startBoundsF = RectF(startBounds)

        if (forward) {
            runAnimationForward(startBoundsF = startBoundsF, finalBoundsF = finalBoundsF)
        } else {
            runAnimationBackward(startBoundsF = startBoundsF)
        }
    }

    /**
     * Run animation of opening player
     *
     * @param startBoundsF start position of animation.
     * @param finalBoundsF end position of animation.
     */
    private fun runAnimationForward(startBoundsF: RectF, finalBoundsF: RectF) {
        animatedView.visibility = View.VISIBLE

        // Pivots set where scaling grows from; an axis a branch leaves unset keeps its previous
        // pivot, which is the centre on a fresh View.
        when (animationOrigin) {
            PlayerStandaloneAnimationOrigin.TOP_LEFT -> {
                animatedView.pivotX = 0F
                animatedView.pivotY = 0F
            }
            PlayerStandaloneAnimationOrigin.BOTTOM_LEFT -> {
                animatedView.pivotY = containerView.height.toFloat()
            }
            PlayerStandaloneAnimationOrigin.BOTTOM_RIGHT -> {
                animatedView.pivotX = containerView.width.toFloat()
                animatedView.pivotY = containerView.height.toFloat()
            }
            PlayerStandaloneAnimationOrigin.TOP_RIGHT -> {
                animatedView.pivotX = containerView.width.toFloat()
            }
            else -> {
                //nothing
            }
        }

        // Animators joined with builder.with start together and share the set's duration and
        // interpolator.
        val set = AnimatorSet()
        val builder = set.play(
            ObjectAnimator.ofFloat(
                animatedView,
                View.X,
                startBoundsF.left,
                finalBoundsF.left
            )
        )
        builder
            .with(ObjectAnimator.ofFloat(animatedView, View.Y, startBoundsF.top, finalBoundsF.top))
        // With BOTTOM the container keeps its full size and only slides up.
        if (animationOrigin != PlayerStandaloneAnimationOrigin.BOTTOM) {
            builder.with(ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 0F, 1F))
            builder.with(ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 0F, 1F))
        }
        set.duration = animationDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        // Forward callbacks clear currentAnimator, then report true.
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
    }

    /**
     * Run animation of closing player
     *
     * @param startBoundsF start position of animation.
     */
    private fun runAnimationBackward(startBoundsF: RectF) {
        currentAnimator?.cancel()

        val set = AnimatorSet()
        // Single-value ofFloat starts from the property's current value, so a close that
        // interrupts an opening starts where the opening stopped.
        val builder =
            set.play(ObjectAnimator.ofFloat(animatedView, View.X, startBoundsF.left))
        builder.with(ObjectAnimator.ofFloat(animatedView, View.Y, startBoundsF.top))
        if (animationOrigin != PlayerStandaloneAnimationOrigin.BOTTOM) {
            builder.with(ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 0F))
            builder.with(ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 0F))
        }
        set.duration = animationDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        // Hiding on cancel as well as on end leaves the container GONE even when a newer run
        // interrupts the close.
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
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

    /**
     * All four bottom origins start below the parent; only BOTTOM also skips scaling.
     */
    private fun isAnimationFromBottom() =
        animationOrigin == PlayerStandaloneAnimationOrigin.BOTTOM ||
                animationOrigin == PlayerStandaloneAnimationOrigin.BOTTOM_LEFT ||
                animationOrigin == PlayerStandaloneAnimationOrigin.BOTTOM_RIGHT ||
                animationOrigin == PlayerStandaloneAnimationOrigin.BOTTOM_CENTER
}
