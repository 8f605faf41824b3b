/*
 * Decides what a peer's recording indicator shows and when its dot blinks.
 */
package com.gardebex.phonecam

object RecordingIndicatorState {
    enum class State { RECORDING, IDLE, UNKNOWN }

    fun peer(actual: Boolean?, statusAgeMs: Double, online: Boolean): State {
        val fresh = statusAgeMs.isFinite() && statusAgeMs >= 0 && statusAgeMs < 6500
        if (!online || !fresh || actual == null) return State.UNKNOWN
        return if (actual) State.RECORDING else State.IDLE
    }

    /**
     * Toggles every 700 ms: uptime 0–699 is on and 700–1399 is off.
     */
    fun dotOn(uptimeMs: Long): Boolean = (uptimeMs / 700) % 2L == 0L
}
