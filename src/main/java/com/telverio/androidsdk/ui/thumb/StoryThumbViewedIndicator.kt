/*
 * Draws a ring around a story thumbnail: a solid stroke, or, once started, a spinning stroke that
 * fades to transparent. onDraw copies color, alpha and strokeWidth into one shared Paint.
 * getTrackPaint then sets a SweepGradient shader chosen by isStarted. start and stop flip
 * isStarted, run or cancel the rotation animator and invalidate. The animator writes
 * rotationDegree, which onDraw applies as a canvas rotation about the centre.
 */
package com.telverio.androidsdk.ui.thumb

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class StoryThumbViewedIndicator: View {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * Selects the gradient built in getTrackPaint and is changed only by start and stop.
     */
    var isStarted = false
        private set

    private var rotationDegree = 0f
     var strokeWidth: Float = DEFAULT_WIDTH
        private set

    var color: Int = DEFAULT_COLOR
        private set

    /**
     * Paint alpha in the 0 to 255 range, set on each draw; it also scales the gradient shader's
     * output.
     */
    private var alpha = DEFAULT_ALPHA

    val indicatorAlpha
        get() = this.alpha

    companion object {
        const val DEFAULT_COLOR = Color.GRAY
        const val DEFAULT_WIDTH = 4F
        const val DEFAULT_ALPHA = 250
    }

    private val paint: Paint = Paint()
    private val rectF = RectF()
    private val rotateValueAnimator = buildRotateValueAnimator()

    override fun onDraw(canvas: Canvas) {
        paint.apply {
            style = Paint.Style.STROKE
            color = this@StoryThumbViewedIndicator.color
            alpha = this@StoryThumbViewedIndicator.alpha
            strokeWidth = this@StoryThumbViewedIndicator.strokeWidth
            isAntiAlias = true
        }

        getTrackPaint(paint)
        // Insets the oval by half the stroke so the stroke stays inside the view; for a 100 px
        // view with width 4 the oval spans 2 to 98.
        rectF.set(
            strokeWidth / 2, strokeWidth / 2, width - strokeWidth / 2,
            height - strokeWidth / 2
        )

        // Rotating the canvas turns the gradient, and with it the transparent gap, about the
        // centre as rotationDegree advances.
        canvas.rotate(rotationDegree, width / 2f, height / 2f)
        canvas.drawOval(rectF, paint)
    }

    fun updateColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun updateAlpha(alpha: Int) {
        this.alpha = alpha
        invalidate()
    }

    fun start() {
        paint.reset()
        rotateValueAnimator.start()
        isStarted = true
        invalidate()
    }

    fun stop() {
        paint.reset()
        rotateValueAnimator.cancel()
        rotationDegree = 0f
        isStarted = false
        invalidate()
    }

    /**
     * Turns linearly from 0 to 360 degrees every 3000 ms and repeats until stop cancels it; each
     * frame stores the angle and posts a redraw.
     */
    private fun buildRotateValueAnimator() = ValueAnimator.ofFloat(0f, 180f, 360f).apply {
        addUpdateListener {
            rotationDegree = it.animatedValue as Float
            postInvalidate()
        }
        interpolator = LinearInterpolator()
        duration = 3000
        repeatCount = ValueAnimator.INFINITE
    }

    /**
     * When started, the colours are the paint colour then two transparents at positions 0,
     * 0.90000004 and 1, so the stroke fades across the sweep and is clear over its last tenth.
     * When stopped, the colour appears twice with null positions, which gives a solid ring.
     */
    private fun getTrackPaint(trackPaint: Paint) {
        val colors = mutableListOf(trackPaint.color)
        val positions = mutableListOf<Float>()

        if (isStarted) {
            if (colors.size > 1) {
                val max = 0.85f
                positions.addAll(
                        colors.indices.map { index ->
                            max * index / (colors.size - 1)
                        }
                )
            } else {
                positions.add(0f)
            }
            positions.add(0.90000004f)
            positions.add(1.0f)

            colors.add(Color.TRANSPARENT)
            colors.add(Color.TRANSPARENT)
        } else {
            colors.add(colors[0])
        }

        trackPaint.shader = SweepGradient(
                (width / 2).toFloat(),
                (height / 2).toFloat(),
                colors.toIntArray(), if (positions.isEmpty()) null else positions.toFloatArray()
        )

        trackPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = this@StoryThumbViewedIndicator.strokeWidth
            isAntiAlias = true
        }
    }
}
