/*
 * Draws a horizontal guide as two line segments around the view centre, rotated by the current
 * tilt, only while the overlay is enabled.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.abs

/** Level guide drawn over the preview; turns green when within two degrees of level. */
class HorizonView(context: Context) : View(context) {
    /**
     * Each assignment requests a redraw, so callers only need to set the angle.
     */
    var degrees = 0f
        set(value) { field = value; invalidate() }
    var visibleOverlay = false
        set(value) { field = value; invalidate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(c: Canvas) {
        if (!visibleOverlay) return
        val cx = width / 2f
        val cy = height / 2f
        // Rotating by the negative angle about the centre turns the guide against the reported
        // tilt. save/restore keeps the rotation from leaking into other drawing.
        c.save(); c.rotate(-degrees, cx, cy)
        p.color = if (abs(degrees) < 2f) Color.rgb(190, 255, 59) else Color.WHITE
        // Sizes are in dp scaled by density. At density 3 the stroke is 6 px, the gap 36 px each
        // side and each segment reaches 174 px from centre.
        p.strokeWidth = resources.displayMetrics.density * 2f
        val gap = 12f * resources.displayMetrics.density
        val length = 58f * resources.displayMetrics.density
        c.drawLine(cx - length, cy, cx - gap, cy, p)
        c.drawLine(cx + gap, cy, cx + length, cy, p)
        c.restore()
    }
}
