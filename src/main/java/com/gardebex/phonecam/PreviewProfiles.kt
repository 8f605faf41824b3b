/*
 * Coordinates fetching preview bytes for two modes, each with one cached result and at most one
 * fetch in flight. acquire returns fresh cached bytes, or a Ticket when nothing is in flight, or
 * neither. The ticket holder does the work and passes the ticket back to finish, which stores
 * bytes that pass its checks and wakes threads blocked in await. Every method reads and writes the
 * slots under lock. close bumps the generations and clears the cached bytes, so later tickets are
 * rejected and waiters get null.
 */
package com.gardebex.phonecam

class PreviewProfiles {
    class Ticket(
        val mode: Int,
        val generation: Long,
        val key: Any,
        val startedNanos: Long,
    )

    class Request(val bytes: ByteArray?, val ticket: Ticket?)

    private class Slot {
        var key: Any? = null
        var generation = 0L
        var bytes: ByteArray? = null
        var at = 0L
        var flight: Ticket? = null
    }

    private val lock = Object()
    private val slots = Array(2) { Slot() }
    private var closed = false

    fun acquire(
        mode: Int,
        key: Any,
        nowNanos: Long,
        intervalNanos: Long,
    ): Request = synchronized(lock) {
        // Mode 1 or 2 selects slots[0] or slots[1].
        require(mode in 1..2 && intervalNanos > 0L)
        if (closed) return Request(null, null)
        val slot = slots[mode - 1]
        // A new key bumps the generation and drops the cached bytes, so a ticket issued for the
        // old key fails the generation check in finish.
        if (slot.key != key) {
            slot.key = key
            slot.generation++
            slot.bytes = null
        }
        // Bytes cached at 1_000 with interval 500 are served while now is in 1_000..1_499; a clock
        // reading earlier than at counts as stale.
        if (slot.bytes != null && nowNanos >= slot.at &&
            nowNanos - slot.at < intervalNanos
        ) return Request(slot.bytes, null)
        // A caller that gets neither bytes nor a ticket can block in await until the current fetch
        // finishes.
        if (slot.flight != null) return Request(null, null)

        val ticket = Ticket(mode, ++slot.generation, key, nowNanos)
        slot.flight = ticket
        return Request(null, ticket)
    }

    fun finish(ticket: Ticket, bytes: ByteArray?, nowNanos: Long): Boolean =
        synchronized(lock) {
            val slot = slots[ticket.mode - 1]
            // A ticket that no longer owns the slot returns false and leaves the slot unchanged.
            if (slot.flight !== ticket) return false
            slot.flight = null
            val accepted = !closed && slot.generation == ticket.generation &&
                slot.key == ticket.key &&
                bytes != null && bytes.isNotEmpty()
            if (accepted) {
                slot.bytes = bytes
                // Cache age is measured from when the request started.
                slot.at = ticket.startedNanos
            }
            lock.notifyAll()
            accepted
        }

    @Throws(InterruptedException::class)
    fun await(mode: Int, key: Any, timeoutMillis: Long): ByteArray? = synchronized(lock) {
        val slot = slots[mode - 1]
        // The loop waits in whole milliseconds but at least 1, because wait(0) would block with no
        // timeout.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        while (!closed && slot.key == key && slot.flight != null) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) break
            val millis = remaining / 1_000_000
            lock.wait(millis.coerceAtLeast(1L))
        }
        // The bytes may still be null if the fetch just finished was rejected.
        if (!closed && slot.key == key && slot.flight == null) slot.bytes else null
    }

    fun close() = synchronized(lock) {
        closed = true
        slots.forEach { slot ->
            slot.generation++
            slot.bytes = null
        }
        lock.notifyAll()
    }
}
