/*
 * Builds the JSON text messages the app exchanges. Every message goes through envelope, which
 * wraps a payload with the protocol version, a type tag, the sender id and the local send time.
 * command flattens a Command into such a payload, and Capability serializes itself with json.
 */
package com.gardebex.phonecam

import org.json.JSONArray
import org.json.JSONObject

object Protocol {
    const val GROUP = "239.255.71.42"
    const val PORT = 45454
    const val VERSION = 1
    const val ANNOUNCE = "announce"
    const val COMMAND = "command"
    const val STATUS = "status"

    data class Capability(val id: String, val name: String, val qualities: List<String>, val preview: String = "640x360@10") {
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("qualities", JSONArray(qualities)).put("preview", preview)
    }

    data class Command(val action: String, val takeId: String = "", val masterTimeMs: Long = 0, val target: String = "", val name: String = "", val project: ProjectSnapshot? = null)

    fun envelope(type: String, sender: String, payload: JSONObject): String =
        JSONObject().put("v", VERSION).put("type", type).put("sender", sender)
            .put("sentMs", System.currentTimeMillis()).put("payload", payload).toString()

    fun command(sender: String, c: Command): String = envelope(COMMAND, sender, JSONObject()
        .put("action", c.action).put("takeId", c.takeId).put("masterTimeMs", c.masterTimeMs)
        .put("target", c.target).put("name", c.name).apply {
            /**
             * Only START_TAKE payloads carry directorId, which is the sender. When a project is
             * attached, they also carry its id, name and revision at capture. Other actions omit
             * these keys.
             */
            if (c.action == "START_TAKE") {
                put("directorId", sender); c.project?.let { put("projectId", it.projectId).put("projectNameAtCapture", it.projectNameAtCapture).put("projectRevisionAtCapture", it.projectRevisionAtCapture) }
            }
        })
}
