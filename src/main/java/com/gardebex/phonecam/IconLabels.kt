/*
 * Turns long control descriptions into short button captions and toggles an "(unavailable)" suffix
 * on a description.
 */
package com.gardebex.phonecam

object IconLabels {
    /**
     * The suffix is stripped before being re-added, so repeated calls never stack it. "Rec
     * (unavailable)" with enabled true gives "Rec".
     */
    fun availability(description: String, enabled: Boolean): String = description.removeSuffix(
        " (unavailable)") + if (enabled) "" else " (unavailable)"

    /**
     * Branches are checked in order and the first match wins, so "Back…" maps to "Multiview" while
     * "Close projects…" maps to "Back". Unmatched text is cut to 12 characters, so "Switch camera
     * lens" becomes "Switch camer".
     */
    fun caption(description: String): String = when {
        description.startsWith("Stop selected") -> "Stop cam"
        description.startsWith("Record selected") -> "Rec cam"
        description.startsWith("Stop local") -> "Stop local"
        description.startsWith("Record local") -> "Rec local"
        description.startsWith("Record all") -> "Rec all"
        description.startsWith("Stop all") -> "Stop all"
        description.startsWith("Disarm") -> "Disarm"
        description.startsWith("Arm all") -> "Arm all"
        description.startsWith("Back") -> "Multiview"
        description.startsWith("Close projects") -> "Back"
        description.startsWith("Rename") -> "Rename"
        description.startsWith("Rotate") -> "Rotate"
        description.startsWith("Monitor") -> "Monitor"
        description.contains("camera controls") -> "Controls"
        description == "Camera / Director / Both" -> "Mode"
        description == "Record" -> "Record"
        else -> description.take(12)
    }
}
