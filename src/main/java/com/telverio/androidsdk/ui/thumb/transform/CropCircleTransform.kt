/*
 * A Picasso transformation that crops the largest centred square from a bitmap and returns it
 * drawn as an anti-aliased circle on a transparent ARGB_8888 bitmap.
 */
package com.telverio.androidsdk.ui.thumb.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

internal class CropCircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = source.width.coerceAtMost(source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        val shader = BitmapShader(
            source,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP
        )

        // For a 200x100 source, size is 100 and x is 50, so the shader shifts left by 50 and the
        // circle shows the centre square.
        if (x != 0 || y != 0) {
            val matrix = Matrix()
            matrix.setTranslate(-x.toFloat(), -y.toFloat())
            shader.setLocalMatrix(matrix)
        }

        paint.shader = shader
        paint.isAntiAlias = true
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        // Picasso expects the input to be recycled when a new bitmap is returned.
        source.recycle()

        return bitmap
    }

    /**
     * The key is fixed, so every instance shares the same Picasso cache entries.
     */
    override fun key(): String {
        return "CropCircleTransformation()"
    }
}
