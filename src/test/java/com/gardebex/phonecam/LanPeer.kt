/*
 * Plays the other phone over UDP on port 45454. It has one socket on its unicast address and one
 * on the broadcast address, each read by a daemon thread. A thread parses each datagram as a JSON
 * envelope, drops its own, records the rest in messages, and answers commands other than REPLY
 * through answer. send always goes to the app's unicast address, and await polls messages while
 * Phone.run advances the app.
 */
package com.gardebex.phonecam

import com.gardebex.phonecam.stubs.Phone
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail

/**
 * The tests' other phone: 10.77.9.3 on the test namespace's link (stubs/net test), beside the app
 * at 10.77.9.2. [answer] replies to the app's commands (null: stay silent).
 */
class LanPeer(val id: String = "peer-${UUID.randomUUID()}") : AutoCloseable {
    /**
     * Receiver threads append while the test thread reads.
     */
    val messages = CopyOnWriteArrayList<JSONObject>()
    @Volatile var answer: (JSONObject) -> JSONObject? = { null }
    private val unicast = socket("10.77.9.3")
    private val broadcast = socket("10.77.9.255")

    /**
     * reuseAddress is set before bind, because both sockets share port 45454.
     */
    private fun socket(address: String) = DatagramSocket(null).apply {
        reuseAddress = true; bind(InetSocketAddress(address, 45454))
        Thread {
            // One 64 KiB buffer is reused; each packet is decoded only up to its length.
            val buffer = ByteArray(65_536)
            while (!isClosed) try {
                val packet = DatagramPacket(buffer, buffer.size); receive(packet)
                val message = JSONObject(String(packet.data, 0, packet.length))
                if (message.optString("sender") == id) continue
                messages += message
                val payload = message.getJSONObject("payload")
                // Reply payloads are never answered, so a reply cannot set off further replies.
                // Any error, including the one receive throws after close, is swallowed; the loop
                // then ends through isClosed.
                if (message.optString("type") == "command" && payload.optString("action") != "REPLY") answer(payload)?.let { reply(message.optString("sender"), payload, it) }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; start() }
    }

    fun send(type: String, payload: JSONObject) {
        val bytes = Protocol.envelope(type, id, payload).toByteArray()
        unicast.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("10.77.9.2"), 45454))
    }

    /** Sends a command to the app and returns the payload of its reply. */
    fun command(payload: JSONObject, ms: Long = 8_000): JSONObject {
        val commandId = UUID.randomUUID().toString()
        // An existing commandId is kept, and a new one is put only when none is present. The
        // payload is changed in place, so the lookup below reads the id that was sent.
        send("command", payload.put("commandId", payload.optString("commandId").ifEmpty { commandId }))
        return await(ms) { it.optString("action") == "REPLY" && it.optString("replyTo") == payload.getString("commandId") }
    }

    /**
     * The body is changed in place into a REPLY addressed to target.
     */
    fun reply(target: String, command: JSONObject, body: JSONObject) =
        send("command", body.put("action", "REPLY").put("target", target).put("replyTo", command.optString("commandId")))

    /** Waits, while the app runs, for a message whose payload matches; fails after [ms]. */
    fun await(ms: Long = 8_000, type: String? = null, match: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        // found is set inside the condition, so the first match in arrival order is returned once
        // Phone.run stops.
        Phone.run(ms) { found = messages.firstOrNull { (type == null || it.optString("type") == type) && match(it.getJSONObject("payload")) }?.getJSONObject("payload"); found != null }
        // fail throws; the let only satisfies the return type.
        return found ?: fail("No matching message in $messages").let { JSONObject() }
    }

    override fun close() { unicast.close(); broadcast.close() }
}
