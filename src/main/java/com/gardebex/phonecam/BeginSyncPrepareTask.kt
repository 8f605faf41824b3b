/*
 * Polls the preparation replies from the cameras in the take every 250 ms. It stops when one
 * camera refuses, a clock estimate is no longer usable, or the deadline passes. Once everyone has
 * agreed, it either arms the activity or starts the synchronized take.
 */
package com.gardebex.phonecam

internal class BeginSyncPrepareTask(private val generation: Int, private val activity: MainActivity, private val participants: List<String>, private val local: Boolean, private val armOnly: Boolean, private val deadline: Double) : Runnable {
    override fun run() {
        // A newer sync generation makes this poll stale, so it ends here without posting itself
        // again.
        if (generation != activity.syncGeneration) return
        if (activity.prepareReplies.values.any { !it }) {
            activity.beginSyncFail("Camera rejected preparation")
            return
        }
        // The reply stored under the activity's own id is required only when local is true.
        if (participants.all { activity.prepareReplies[it] == true } && (!local || activity.prepareReplies[activity.id] == true)) {
            if (participants.any { activity.clocks[it]?.usable(activity.monoMs) != true }) {
                activity.beginSyncFail("Clock estimate expired")
                return
            }
            if (armOnly) {
                activity.armed = true
                // Arming lasts 60,000 ms of monoMs from this moment.
                activity.armedUntil = activity.monoMs + 60_000
                activity.lastArmKeepalive = 0.0
                activity.refreshBadges()
            } else activity.dispatchSyncStart(participants, local, generation)
            return
        }
        if (activity.monoMs >= deadline) {
            activity.beginSyncFail("Camera preparation timed out")
            return
        }
        // Only participants with no reply yet get PREPARE_TAKE again, so each tick re-asks the
        // silent cameras until the deadline.
        participants.filter { activity.prepareReplies[it] == null }.forEach { activity.sendExtension("PREPARE_TAKE", it, activity.preparePayload()) }
        activity.ui.postDelayed(this, 250)
    }
}
