/*
 * Maps normalized focus points between coordinate spaces. inverseQuarterTurn undoes a clockwise
 * quarter-turn of a unit-square point, and fitPoint turns a view-space tap into coordinates inside
 * an image scaled to fit and centered in that view. Invalid input returns null.
 */
package com.gardebex.phonecam

object FocusGeometry {
    data class Point(val x: Double, val y: Double)

    fun inverseQuarterTurn(x: Double, y: Double, clockwiseDegrees: Int): Point? {
        if (!x.isFinite() || !y.isFinite() || x !in 0.0..1.0 || y !in 0.0..1.0) return null
        /**
         * Degrees are normalized into 0..359, so -90 acts as 270, and angles that are not
         * multiples of 90 give null; at 90, (0.2, 0.7) maps to (0.7, 0.8).
         */
        return when (((clockwiseDegrees % 360) + 360) % 360) {
            0 -> Point(x, y)
            90 -> Point(y, 1.0 - x)
            180 -> Point(1.0 - x, 1.0 - y)
            270 -> Point(1.0 - y, x)
            else -> null
        }
    }

    fun fitPoint(
        x: Double,
        y: Double,
        viewWidth: Double,
        viewHeight: Double,
        imageWidth: Double,
        imageHeight: Double
    ): Point? {
        val values = listOf(x, y, viewWidth, viewHeight, imageWidth, imageHeight)
        if (values.any { !it.isFinite() } || viewWidth <= 0.0 || viewHeight <= 0.0 || imageWidth <= 0.0 || imageHeight <= 0.0) {
            return null
        }
        // For a 1000x500 view and 400x400 image, the scale is min(2.5, 1.25) = 1.25, drawing
        // 500x500 at offset (250, 0), so a tap at (500, 250) gives (0.5, 0.5).
        val scale = minOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val drawSize = Point(imageWidth * scale, imageHeight * scale)
        val offset = Point((viewWidth - drawSize.x) / 2.0, (viewHeight - drawSize.y) / 2.0)
        val normalized = Point((x - offset.x) / drawSize.x, (y - offset.y) / drawSize.y)
        // Taps in the bars return null; (100, 250) above gives x = -0.375.
        return normalized.takeIf { it.x in 0.0..1.0 && it.y in 0.0..1.0 }
    }
}
