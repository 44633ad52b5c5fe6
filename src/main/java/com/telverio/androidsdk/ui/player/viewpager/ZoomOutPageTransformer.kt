/*
 * Shrinks pages toward 90 percent of their size as they move off centre, and hides pages that are
 * more than one page width away.
 */
package com.telverio.androidsdk.ui.player.viewpager

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

private const val MIN_SCALE = 0.9f

internal class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height

        when {
            position < -1 -> {
                view.alpha = 0f
            }

            position <= 1 -> {
                // For example, position 0.05 gives a scale of 0.95; from a distance of 0.1
                // outward, the scale stays at 0.9.
                val scaleFactor = MIN_SCALE.coerceAtLeast(1 - abs(position))
                val verticalMargin = pageHeight * (1 - scaleFactor) / 2
                val horizontalMargin = pageWidth * (1 - scaleFactor) / 2
                // For a 1000 by 2000 page at scale 0.9, the margins are 50 and 100, so a page to
                // the right shifts by 100 and a page to the left by 0.
                view.translationX = if (position < 0) {
                    horizontalMargin - verticalMargin / 2
                } else {
                    horizontalMargin + verticalMargin / 2
                }

                view.scaleX = scaleFactor
                view.scaleY = scaleFactor

                view.alpha = 1f
            }

            else -> {
                view.alpha = 0f
            }
        }
    }
}
