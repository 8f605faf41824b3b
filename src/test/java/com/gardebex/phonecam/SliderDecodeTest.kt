/*
 * Traces remoteSettingsSliderDecode on a 0..1000 scale: linear 1 + (8 − 1) × 0.5 = 4.5;
 * logarithmic 50 × (3200 / 50)^0.5 = 400, with 1000 giving the maximum; an unusable range gives
 * its minimum.
 */
package com.gardebex.phonecam

import org.junit.Assert.assertEquals
import org.junit.Test

class SliderDecodeTest {
    @Test
    fun decodesLinearLogarithmicAndUnusableRanges() {
        assertEquals(4.5, remoteSettingsSliderDecode(false, true, 1.0, 8.0, 500), 1e-9)
        assertEquals(400.0, remoteSettingsSliderDecode(true, true, 50.0, 3200.0, 500), 1e-9)
        assertEquals(3200.0, remoteSettingsSliderDecode(true, true, 50.0, 3200.0, 1000), 1e-9)
        assertEquals("no usable range: the camera's own minimum", 100.0, remoteSettingsSliderDecode(true, false, 100.0, 100.0, 700), 0.0)
    }
}
