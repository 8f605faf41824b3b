/*
 * A state machine for arming a take ahead of a scheduled start, with all methods synchronized.
 * begin claims the take for an owner and bumps the generation. markReady moves PREPARING to
 * PREPARED. acceptStart fixes the start time, commit marks the take COMMITTED, and reset returns
 * to IDLE. Token-taking calls compare against the current generation, so callbacks from an earlier
 * take are ignored after a reset or a new begin.
 */
package com.gardebex.phonecam

class WarmTake {
    enum class Phase { IDLE, PREPARING, PREPARED, SCHEDULED, COMMITTED }
    enum class Begin { NEW, DUPLICATE, BUSY }
    enum class Start { FIRST, DUPLICATE, REJECTED }

    var generation = 0; private set
    var owner = ""; private set
    var take = ""; private set
    var phase = Phase.IDLE; private set
    var startAt = 0.0; private set

    @Synchronized
    fun begin(owner: String, take: String): Begin {
        if (owner.isBlank() || take.isBlank()) return Begin.BUSY
        // Repeating the same owner and take before commit gives DUPLICATE. Once COMMITTED, the
        // same request gives BUSY until reset.
        if (this.owner == owner && this.take == take &&
            phase in setOf(Phase.PREPARING, Phase.PREPARED, Phase.SCHEDULED)
        ) return Begin.DUPLICATE
        if (phase != Phase.IDLE) return Begin.BUSY
        this.owner = owner
        this.take = take
        generation++
        phase = Phase.PREPARING
        return Begin.NEW
    }

    @Synchronized
    fun markReady(token: Int): Boolean {
        if (token != generation || phase != Phase.PREPARING) return false
        phase = Phase.PREPARED
        return true
    }

    @Synchronized
    fun isPrepared(owner: String, take: String): Boolean =
        this.owner == owner && this.take == take && phase == Phase.PREPARED

    @Synchronized
    fun acceptStart(owner: String, take: String, at: Double, now: Double): Start {
        if (this.owner != owner || this.take != take || !at.isFinite()) return Start.REJECTED
        if (phase == Phase.SCHEDULED || phase == Phase.COMMITTED) {
            return if (at == startAt) Start.DUPLICATE else Start.REJECTED
        }
        if (phase != Phase.PREPARED) return Start.REJECTED
        val lead = at - now
        // The start must lie 300 to 5000 ms after now. For example, with now at 1000, at 1200 is
        // rejected and at 1500 is accepted.
        if (lead < 300.0 || lead > 5_000.0) return Start.REJECTED
        startAt = at
        phase = Phase.SCHEDULED
        return Start.FIRST
    }

    @Synchronized
    fun commit(token: Int): Boolean {
        if (token != generation || phase != Phase.SCHEDULED) return false
        phase = Phase.COMMITTED
        return true
    }

    @Synchronized
    fun reset(token: Int): Boolean {
        if (token != generation) return false
        generation++
        owner = ""
        take = ""
        startAt = 0.0
        phase = Phase.IDLE
        return true
    }
}
