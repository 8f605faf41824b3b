/*
 * Shows two horizontal audio level bars, L and R, in dB. setLevels clamps each level to -60..0 and
 * requests a redraw. onDraw lays out both rows from the view's current size. A row is active with
 * two channels, or for the left row alone with one channel. Inactive rows get grey text and no
 * coloured fill.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.math.roundToInt

class StereoMeterView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    var leftDb = -60f
        private set
    var rightDb = -60f
        private set
    var channels = 0
        private set

    fun setLevels(left: Float, right: Float, channelCount: Int) {
        leftDb = left.coerceIn(-60f, 0f); rightDb = right.coerceIn(-60f, 0f); channels = channelCount; invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val dp = resources.displayMetrics.density
        val pad = 10f * dp
        val bar = (width - pad - 25f * dp).coerceAtLeast(1f)
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textSize = (height * 0.18f).coerceIn(7f * dp, 9f * dp)
        val rows = floatArrayOf(height * 0.37f, height * 0.68f)
        repeat(2) { index ->
            val active = channels == 2 || (index == 0 && channels == 1)
            val level = if (index == 0) leftDb else rightDb
            val y = rows[index]
            p.color = if (active) Color.rgb(216, 226, 233) else Color.rgb(93, 101, 111)
            c.drawText(if (index == 0) "L" else "R", 1f, y + p.textSize * 0.35f, p)
            p.color = Color.rgb(42, 49, 57)
            c.drawRoundRect(pad, y - dp, pad + bar, y + dp, dp, dp, p)
            if (active) {
                // Maps -60 dB to an empty bar and 0 dB to a full one. For example, -15 dB gives
                // (45/60) × bar, so the bar is 75% full. The fill turns red above -6 dB, amber
                // above -12 dB, and green otherwise.
                val fill = ((level + 60f) / 60f) * bar
                p.color = when {
                    level > -6f -> Color.rgb(255, 73, 80)
                    level > -12f -> Color.rgb(245, 188, 70)
                    else -> Color.rgb(190, 255, 59)
                }
                c.drawRoundRect(pad, y - dp, pad + fill, y + dp, dp, dp, p)
            }
            p.color = if (active) Color.WHITE else Color.rgb(108, 117, 128)
            // With one channel, the idle right row reads MONO. With any channel count other than
            // one or two, both rows read OFF.
            val label = if (active) level.roundToInt().toString() else if (channels == 1) "MONO" else "OFF"
            c.drawText(label, pad + bar + 4f * dp, y + p.textSize * 0.35f, p)
        }
    }
}
