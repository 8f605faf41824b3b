package com.gardebex.phonecam

/**
 * Serializes camera ownership so at most one open request is in flight
 * and only the device of the current generation is accepted.
 */
class CameraOpenGate {
    private var generation = 0
    private var opening = false
    private var device: Any? = null
    private var closed = false

    @Synchronized fun begin(): Int? {
        // Refuses while closed, while an open is in flight, or while a device is held.
        if (closed || opening || device != null) return null
        opening = true
        // Each begin issues a new token, so callbacks carrying older tokens are refused.
        generation += 1
        return generation
    }

    @Synchronized fun accept(token: Int, value: Any): Boolean {
        if (closed || token != generation || !opening || device != null) return false
        opening = false
        device = value
        return true
    }

    @Synchronized fun fail(token: Int, value: Any?): Boolean {
        // Succeeds for the held device, or for a pending open that has not delivered yet.
        if (
            closed ||
            token != generation ||
            (device != null && device !== value) ||
            (device == null && !opening)
        ) return false
        opening = false
        device = null
        // Bumping the generation refuses any later callback with the same token.
        generation += 1
        return true
    }

    /** Returns whether an in-flight open may still deliver asynchronously. */
    @Synchronized fun close(): Boolean {
        // Read before the reset, so the caller learns whether a native open can still arrive.
        val nativeOpenPending = opening
        closed = true
        opening = false
        device = null
        generation += 1
        return nativeOpenPending
    }

    @Synchronized fun isClosed(): Boolean = closed
}
