/*
 * Valid only when finite now precedes until and every ack time lies 0 to 3000 behind now.
 */
package com.gardebex.phonecam

object ArmLease {
    fun valid(now: Double, until: Double, ackTimes: DoubleArray): Boolean {
        if (!now.isFinite() || !until.isFinite() || now >= until) return false
        return ackTimes.all { it.isFinite() && now - it in 0.0..3000.0 }
    }
}
