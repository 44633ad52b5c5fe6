/*
 * Slides a view down by its height, hides it, then resets its offset.
 */
package com.telverio.androidsdk.extensions

import android.view.View

fun View.hideWithAnimation() {
	animate().translationY(height.toFloat()).withEndAction {
		visibility = View.GONE
		animate().translationY(0f)
	}
}
