/*
 * Converts between dp and pixels, using either a Context's density or the system density. Also
 * builds rounded drawables from bitmap resources.
 */
package com.telverio.androidsdk.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import kotlin.math.max

fun Context.pxToDp(px: Float): Float {
	return px / this.resources.displayMetrics.density
}

/**
 * Adding 0.5 before truncating rounds to the nearest pixel, so 3 at density 1.5 gives 4.5+0.5,
 * which truncates to 5.
 */
fun getDp(value: Int): Int {
	return (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

/**
 * Dp to pixels as a Float with the system density, e.g. 8 at density 2.0 gives 16f.
 */
val Int.dp: Float
	get() = this * Resources.getSystem().displayMetrics.density

fun Context.createCircularImage(id: Int): RoundedBitmapDrawable {
	val res = this.resources
	val src = BitmapFactory.decodeResource(this.resources, id)
	val drawable = RoundedBitmapDrawableFactory.create(res, src)
	
	// The radius is half the longer side, so a 100x100 bitmap gets radius 50 and becomes a full
	// circle.
	drawable.cornerRadius = max(src.width, src.height) / 2.0f
	return drawable
}
