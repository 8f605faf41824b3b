/*
 * Estimates clock offset from four timestamps in NTP order, keeping the offset from the lowest
 * round-trip sample seen.
 */
package com.gardebex.phonecam

import kotlin.math.min

class ClockEstimate {
    var offset = 0.0; private set
    var rtt = Double.POSITIVE_INFINITY; private set
    var samples = 0; private set
    private var updated = 0.0
    private var bestAt = 0.0

    fun observe(t1: Double, t2: Double, t3: Double, t4: Double): Boolean {
        if (listOf(t1, t2, t3, t4).any { !it.isFinite() || it < 0 }) return false
        if (t4 < t1 || t3 < t2) return false
        val rtt = (t4 - t1) - (t3 - t2)
        if (rtt < 0 || rtt > 500) return false
        // After a gap of more than 12000, the sample count and best RTT reset.
        if (t4 - updated > 12_000) { samples = 0; this.rtt = Double.POSITIVE_INFINITY }
        samples = min(20, samples + 1)
        // Example: t1=0, t2=110, t3=112, t4=20 gives rtt 18 and offset 101. A best sample older
        // than 6000 is replaced even by a worse one.
        if (rtt <= this.rtt || t4 - bestAt > 6_000) {
            offset = ((t2 - t1) + (t3 - t4)) / 2
            this.rtt = rtt
            bestAt = t4
        }
        updated = t4
        return true
    }

    /**
     * Needs at least 3 samples, rtt of at most 150, and an update within the last 12000.
     */
    fun usable(now: Double) = samples >= 3 && rtt <= 150 && now >= updated && now - updated <= 12_000
}
