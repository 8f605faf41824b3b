/*
 * Picks a preview frame size and refresh interval from whether a feed is selected and hot. fit
 * keeps the aspect ratio and never scales up.
 */
package com.gardebex.phonecam

import kotlin.math.roundToInt

internal object PreviewGeometry {
    data class Size(val width: Int, val height: Int)

    fun fit(width: Int, height: Int, selected: Boolean, hot: Boolean): Size {
        require(width > 0 && height > 0)
        val preferredWidth = when {
            selected && hot -> 960
            selected -> 1280
            hot -> 480
            else -> 640
        }
        val preferredHeight = when {
            selected && hot -> 540
            selected -> 720
            hot -> 360
            else -> 480
        }
        val maxWidth: Int
        val maxHeight: Int
        /**
         * Portrait sources swap the limits, so the longer side is always bounded by the larger
         * number.
         */
        if (width >= height) {
            maxWidth = preferredWidth
            maxHeight = preferredHeight
        } else {
            maxWidth = preferredHeight
            maxHeight = preferredWidth
        }
        /**
         * For example, 1920x1080 selected but not hot gives min(1, 1280/1920, 720/1080) ≈ 0.667,
         * which makes 1280x720, while 320x240 stays at scale 1.
         */
        val scale = minOf(1.0, minOf(maxWidth.toDouble() / width, maxHeight.toDouble() / height))
        return Size(
            (width * scale).roundToInt().coerceIn(1, maxWidth),
            (height * scale).roundToInt().coerceIn(1, maxHeight),
        )
    }

    fun intervalMs(selected: Boolean, hot: Boolean) = when {
        selected && hot -> 500L
        selected -> 200L
        hot -> 250L
        else -> 125L
    }
}
