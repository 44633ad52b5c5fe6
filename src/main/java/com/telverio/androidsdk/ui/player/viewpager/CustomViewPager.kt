/*
 * Watches touches before the pager's children get them and turns them into two extra gestures: a
 * downward drag, reported while it runs and when the finger lifts, and a mostly horizontal swipe
 * past the first or last page. DOWN stores the start point, MOVE tests the finger's distance from
 * it against two pixel thresholds, and UP reports the drag and resets. Once either gesture is
 * detected, a shared flag keeps events from ViewPager's own interception until the finger lifts.
 */
package com.telverio.androidsdk.ui.player.viewpager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

internal class CustomViewPager : ViewPager {
    private var initialX = 0f
    private var initialY = 0f
    private var isSwipeInProgress = false

    var onSwipeDownRunning: (Float) -> Unit = {}
    var onSwipeDownEnded: (Float) -> Unit = {}
    var onScrollToNoMorePage: () -> Unit = {}

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                initialY = ev.rawY
                initialX = ev.x
            }

            MotionEvent.ACTION_UP -> {
                if (isSwipeInProgress) {
                    // Reports the whole drag from the down point, not the part beyond the
                    // threshold.
                    onSwipeDownEnded(ev.rawY - initialY)
                }
                initialY = -1f
                isSwipeInProgress = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger is below its down point. For example, down at 300 and
                // now at 380 gives 80, so onSwipeDownRunning receives 30 and the flag is set; this
                // repeats on every later move that stays past the threshold.
                val yDelta = ev.rawY - initialY

                if (yDelta > SWIPE_THRESHOLD) {
                    onSwipeDownRunning(yDelta - SWIPE_THRESHOLD)
                    isSwipeInProgress = true
                }

                val isOnFirstPage = currentItem == 0
                // False when no adapter is set, so the past-the-end case can then fire only from
                // the first page.
                val isOnLastPage =
                    adapter?.let { currentItem == it.count - 1 } ?: false
                val hasSwipedLeftEnough = initialX - ev.x > MIN_DISTANCE
                val hasSwipedRightEnough = initialX - ev.x < -MIN_DISTANCE
                val isMostlyHorizontal = abs(yDelta) < MIN_DISTANCE

                // Mostly horizontal swipe beyond the last page or before the first one
                if ((hasSwipedLeftEnough && isOnLastPage && isMostlyHorizontal) || (hasSwipedRightEnough && isOnFirstPage && isMostlyHorizontal)) {
                    onScrollToNoMorePage()
                    isSwipeInProgress = true
                }
            }
        }
        // After a gesture is detected, ViewPager's own interception is skipped, so it cannot start
        // paging during that gesture.
        if (isSwipeInProgress) return false
        return super.onInterceptTouchEvent(ev)
    }

    companion object {
        const val MIN_DISTANCE = 70
        const val SWIPE_THRESHOLD = 50
    }
}
