/*
 * Draws a brightness graph over the view: update shrinks a frame to 64 by 24 pixels and averages
 * each column's luma into luminance, then onDraw joins the 64 values into a line over a
 * translucent panel with quarter gridlines. Both methods do nothing while visibleOverlay is false,
 * so after enabling it the graph stays stale until update runs.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class WaveformView(context: Context) : View(context) {
    var visibleOverlay = false
        set(value) { field = value; invalidate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val luminance = FloatArray(64)

    fun update(frame: Bitmap?) {
        if (!visibleOverlay || frame == null) return
        val scaled = Bitmap.createScaledBitmap(frame, 64, 24, false)
        for (x in 0 until 64) {
            var sum = 0f
            for (y in 0 until 24) {
                val c = scaled.getPixel(x, y)
                // Rec. 709 luma, normalised to 0..1
                sum += (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f
            }
            luminance[x] = sum / 24f
        }
        // createScaledBitmap can return the input itself when it is already 64 by 24, so only a
        // new copy is recycled.
        if (scaled != frame) scaled.recycle()
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (!visibleOverlay) return
        p.color = Color.argb(165, 8, 13, 19)
        c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 7f, 7f, p)
        p.color = Color.argb(95, 255, 255, 255)
        p.strokeWidth = 1f
        for (i in 1 until 4) c.drawLine(0f, height * i / 4f, width.toFloat(), height * i / 4f, p)
        p.color = Color.rgb(190, 255, 59)
        p.strokeWidth = resources.displayMetrics.density * 1.5f
        for (i in 1 until 64) {
            // Dividing by 63 puts the first sample at x 0 and the last at the right edge.
            val x1 = width * (i - 1) / 63f
            // Luma 1 reaches the top and 0 the bottom; 0.25 on a 200 px view gives y 150.
            val y1 = height * (1f - luminance[i - 1])
            val x2 = width * i / 63f
            val y2 = height * (1f - luminance[i])
            c.drawLine(x1, y1, x2, y2, p)
        }
    }
}
