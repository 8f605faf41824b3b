// Stand-in for the camera's picture: a synthetic frame (colour bars, a moving bright patch and the
// frame number) that the camera stand-in "renders" into each Surface that a request targets.
package com.gardebex.phonecam.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaCodec
import android.view.Surface
import java.util.Collections
import java.util.WeakHashMap

object Frames {
    const val WIDTH = 640
    const val HEIGHT = 360
    /** An encoder's input sample: a 16-byte header and a 64×36 RGB thumbnail of the frame. */
    const val ENCODED_BYTES = 16 + 64 * 36 * 3

    private class Shown(val number: Long, val timestampNs: Long) { var bitmap: Bitmap? = null }

    private val shown = Collections.synchronizedMap(WeakHashMap<Surface, Shown>())
    val encoders: MutableMap<Surface, MediaCodec> = Collections.synchronizedMap(WeakHashMap())
    /** The preview surface the camera rendered into last: the one the screen's TextureView shows. */
    @Volatile var preview: Surface? = null

    /** Whether the camera renders into [surface]: a preview it showed a frame in, or an encoder's input. */
    fun shows(surface: Surface) = shown.containsKey(surface) || encoders.containsKey(surface)

    /** The camera puts frame [number] into [surface]: an encoder gets it as an input buffer. */
    fun render(surface: Surface, number: Long, timestampNs: Long) {
        val codec = encoders[surface]
        if (codec == null) { shown[surface] = Shown(number, timestampNs); preview = surface; return }
        try {
            val index = codec.dequeueInputBuffer(0)
            if (index < 0) return
            val buffer = codec.getInputBuffer(index)!!.apply { clear() }
            buffer.putLong(number).putLong(timestampNs)
            for (y in 0 until 36) for (x in 0 until 64) {
                val c = colour(x * WIDTH / 64, y * HEIGHT / 36, number)
                buffer.put(Color.red(c).toByte()).put(Color.green(c).toByte()).put(Color.blue(c).toByte())
            }
            codec.queueInputBuffer(index, 0, buffer.position(), timestampNs / 1000, 0)
        } catch (_: Exception) {
            // A released or stopped encoder takes no more frames.
        }
    }

    /** The last frame shown in [surface], drawn on demand; null before the camera sends one. */
    fun frame(surface: Surface?): Bitmap? {
        val last = shown[surface ?: return null] ?: return null
        synchronized(last) {
            last.bitmap?.let { return it }
            val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(WIDTH * HEIGHT) { colour(it % WIDTH, it / WIDTH, last.number) }
            bitmap.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
            Canvas(bitmap).drawText("FRAME ${last.number}", 24f, HEIGHT - 24f, Paint().apply { color = Color.WHITE; textSize = 36f; isAntiAlias = true })
            last.bitmap = bitmap
            return bitmap
        }
    }

    /** Colour bars with a white patch that moves across the frame. */
    private fun colour(x: Int, y: Int, number: Long): Int {
        val patch = ((number * 4) % (WIDTH - 120)).toInt() + 20
        if (x in patch until patch + 100 && y in 60 until 160) return Color.WHITE
        val bars = intArrayOf(Color.rgb(180, 180, 180), Color.rgb(180, 180, 16), Color.rgb(16, 180, 180), Color.rgb(16, 180, 16), Color.rgb(180, 16, 180), Color.rgb(180, 16, 16), Color.rgb(16, 16, 180))
        return if (y > HEIGHT * 3 / 4) Color.rgb(x * 255 / WIDTH, x * 255 / WIDTH, x * 255 / WIDTH) else bars[x * bars.size / WIDTH]
    }

    /**
     * Draws [frame] into [target] as a device's buffer transform would: a landscape sensor frame
     * into a portrait target turns a quarter turn clockwise.
     */
    fun drawInto(frame: Bitmap, target: Canvas, width: Int, height: Int) {
        val matrix = Matrix()
        if ((width > height) != (frame.width > frame.height)) {
            matrix.setRectToRect(RectF(0f, 0f, frame.width.toFloat(), frame.height.toFloat()), RectF(0f, 0f, height.toFloat(), width.toFloat()), Matrix.ScaleToFit.FILL)
            matrix.postRotate(90f); matrix.postTranslate(width.toFloat(), 0f)
        } else matrix.setRectToRect(RectF(0f, 0f, frame.width.toFloat(), frame.height.toFloat()), RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.FILL)
        target.drawBitmap(frame, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    }
}
