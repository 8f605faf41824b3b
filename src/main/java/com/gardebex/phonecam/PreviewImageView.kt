/*
 * Draws its drawable turned by a stored angle, centred in the view and scaled to fit it.
 * setFrameRotationDegrees stores the angle and invalidates. The next onDraw then translates to the
 * view centre, rotates and scales, and draws the drawable at its intrinsic size around that
 * origin.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.widget.ImageView

class PreviewImageView(context: Context) : ImageView(context) {
    private var degrees = 0

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setFrameRotationDegrees(value: Int) {
        // Double modulo maps any input into 0..359, so -90 gives ((-90 % 360) + 360) % 360 = 270
        // and 450 gives 90.
        degrees = ((value % 360) + 360) % 360
        invalidate()
    }

    val frameRotationDegrees: Int get() = degrees

    override fun onDraw(canvas: Canvas) {
        val source = drawable ?: return
        val sourceWidth = source.intrinsicWidth
        val sourceHeight = source.intrinsicHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) return

        // Quarter turns swap the frame's width and height on screen.
        val swapDimensions = degrees % 180 != 0
        val effectiveWidth = if (swapDimensions) sourceHeight.toFloat() else sourceWidth.toFloat()
        val effectiveHeight = if (swapDimensions) sourceWidth.toFloat() else sourceHeight.toFloat()
        // The fit uses the turned size. A 640x480 frame at 90 degrees in a 480x640 view gives an
        // effective 480x640 and scale min(1, 1) = 1.
        val scale = minOf(width / effectiveWidth, height / effectiveHeight)

        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(degrees.toFloat())
        canvas.scale(scale, scale)
        // Bounds centred on the origin make the earlier rotate and scale pivot on the frame's
        // centre.
        source.setBounds(-sourceWidth / 2, -sourceHeight / 2, sourceWidth / 2, sourceHeight / 2)
        source.draw(canvas)
        canvas.restore()
    }
}
