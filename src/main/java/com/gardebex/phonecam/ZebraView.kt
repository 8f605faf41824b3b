/*
 * Marks near-clipped highlights: update shrinks a frame to 80 by 45 cells and flags each cell
 * whose luma is at least 242. onDraw then strokes a diagonal through every second flagged cell in
 * each direction. Both methods do nothing while visibleOverlay is false.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class ZebraView(context: Context) : View(context) {
    var visibleOverlay = false
        set(value) { field = value; invalidate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var hot = BooleanArray(80 * 45)

    fun update(frame: Bitmap?) {
        if (!visibleOverlay || frame == null) return
        val small = Bitmap.createScaledBitmap(frame, 80, 45, false)
        val pixels = IntArray(80 * 45)
        small.getPixels(pixels, 0, 80, 0, 0, 80, 45)
        if (small != frame) small.recycle()
        // Mark cells whose luma is near clipping
        hot = BooleanArray(80 * 45) { i ->
            val c = pixels[i]
            // Weights 77, 150 and 29 sum to 256, so shr 8 keeps y in 0..255, and pure white gives
            // 255.
            val y = (77 * Color.red(c) + 150 * Color.green(c) + 29 * Color.blue(c)) shr 8
            y >= 242
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (!visibleOverlay) return
        val cellW = width / 80f
        val cellH = height / 45f
        p.color = Color.argb(175, 255, 69, 84)
        p.strokeWidth = resources.displayMetrics.density * 1.7f
        for (y in 0 until 45 step 2) {
            for (x in 0 until 80 step 2) {
                // Each stroke runs from bottom-left to top-right across two cells, covering the
                // gap left by step-2 sampling.
                if (hot[y * 80 + x]) c.drawLine(x * cellW, y * cellH + cellH * 2f, x * cellW + cellW * 2f, y * cellH, p)
            }
        }
    }
}
