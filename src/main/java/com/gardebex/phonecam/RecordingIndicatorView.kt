/*
 * Draws a small recording badge. Callers push a state and the uptime through update, which stores
 * them and repaints only when something visible changed. onDraw draws nothing for IDLE. RECORDING
 * gets a blinking red dot with REC, and UNKNOWN gets a steady grey dot with STATUS ?.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

class RecordingIndicatorView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var state = RecordingIndicatorState.State.IDLE
    private var dot = true

    fun update(value: RecordingIndicatorState.State, uptimeMs: Long) {
        val nextDot = RecordingIndicatorState.dotOn(uptimeMs)
        // Returns early when the state is unchanged, except while recording, where a flip of the
        // blink phase still needs a redraw.
        if (value == state && (value != RecordingIndicatorState.State.RECORDING || dot == nextDot)) return
        val changed = value != state
        state = value
        dot = nextDot
        // The accessibility description is rewritten only on a state change, not on each blink.
        if (changed) contentDescription = when (value) {
            RecordingIndicatorState.State.RECORDING -> "Camera is recording"
            RecordingIndicatorState.State.UNKNOWN -> "Camera recording status unknown"
            RecordingIndicatorState.State.IDLE -> "Camera is not recording"
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (state == RecordingIndicatorState.State.IDLE) return
        paint.color = Color.argb(235, 12, 17, 24)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 5f * density, 5f * density, paint)
        val red = state == RecordingIndicatorState.State.RECORDING
        if (!red || dot) {
            paint.color = if (red) Color.rgb(255, 58, 62) else Color.rgb(163, 174, 185)
            canvas.drawCircle(10f * density, height / 2f, 4f * density, paint)
        }
        paint.color = Color.WHITE
        paint.textSize = 11f * density
        paint.typeface = Typeface.DEFAULT_BOLD
        val label = if (red) "REC" else "STATUS ?"
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline to put
        // the text's middle at the view's vertical centre.
        val y = height / 2f - (paint.ascent() + paint.descent()) / 2
        canvas.drawText(label, 20f * density, y, paint)
    }
}
