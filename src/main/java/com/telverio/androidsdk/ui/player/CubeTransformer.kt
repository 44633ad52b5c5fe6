/*
 * Rotates each ViewPager page about its edge facing the centre page, giving a cube turn.
 */
package com.telverio.androidsdk.ui.player

import android.view.View

import androidx.viewpager.widget.ViewPager

internal class CubeTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val pivotX = if (position < 0) page.width.toFloat() else 0F
        val pivotY = 0.5f * page.height

        page.pivotX = pivotX
        page.pivotY = pivotY
        // Position -1 gives -45 degrees; 0 gives none.
        page.rotationY = 45f * position
    }
}
