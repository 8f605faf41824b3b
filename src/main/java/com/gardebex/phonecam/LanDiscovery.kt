/*
 * Listens on a shared UDP port for JSON datagrams, filters them and passes the accepted ones to
 * onMessage with the sender's host attached. A scanner loop joins the multicast group on each
 * active link and TCP-probes a rotating slice of each link's /24 subnet; probe replies go through
 * the same filter. start launches the receiver and scanner threads, send and sendTo queue outbound
 * datagrams on their own thread, and close stops all four executors. The socket is created on the
 * receiver thread and read by the scanner, so group joins happen only once it exists.
 */
package com.gardebex.phonecam

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Finds peers on the local network through UDP broadcast/multicast and TCP probes of nearby hosts. */
class LanDiscovery(private val context: Context, val deviceId: String, private val onMessage: (JSONObject) -> Unit) {
    /**
     * compareAndSet on this flag stops start from launching the loops twice, and clearing it in
     * close ends every loop.
     */
    private val alive = AtomicBoolean(false)
    private val receiver = Executors.newSingleThreadExecutor()
    private val sender = Executors.newSingleThreadExecutor()
    private val scanner = Executors.newSingleThreadExecutor()
    private val probes = Executors.newFixedThreadPool(8)
    private var socket: MulticastSocket? = null
    /**
     * Holds the interface names already joined to the group, and only the scanner thread touches
     * it; a failed join removes the name so the next pass retries it.
     */
    private val joined = HashSet<String>()
    private var scanCursor = 0
    /**
     * When true, the scanner waits 9000 ms between passes instead of 3000 ms.
     */
    @Volatile var discoverySatisfied = false

    fun start() {
        if (!alive.compareAndSet(false, true)) return
        receiver.execute {
            try {
                // The socket is created unbound so reuseAddress can be set before bind, and the
                // 1500 ms timeout lets the loop recheck alive.
                socket = MulticastSocket(null as SocketAddress?).apply {
                    reuseAddress = true; bind(InetSocketAddress(Protocol.PORT)); broadcast = true; soTimeout = 1500
                }
                val buffer = ByteArray(8192)
                while (alive.get()) try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket!!.receive(packet)
                    // A packet whose address has no host string is skipped. Unparseable JSON lands
                    // in the generic catch and is only logged.
                    accept(JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8)), packet.address.hostAddress ?: continue)
                } catch (_: SocketTimeoutException) {} catch (error: Exception) { if (alive.get()) Log.d("PhoneCam", "LAN packet ignored: ${error.javaClass.simpleName}") }
            } catch (error: Exception) { if (alive.get()) Log.w("PhoneCam", "LAN listener", error) }
        }
        scanner.execute {
            while (alive.get()) {
                // The socket field is copied to a local so the null check and the joins use the
                // same instance.
                val links = LanLinks.active(); val socket = socket
                if (socket != null) links.forEach { if (joined.add(it.name)) try { socket.joinGroup(InetSocketAddress(Protocol.GROUP, Protocol.PORT), NetworkInterface.getByName(it.name)) } catch (_: Exception) { joined.remove(it.name) } }
                if (links.isNotEmpty()) scanStep(links)
                try { Thread.sleep(if (discoverySatisfied) 9000 else 3000) } catch (_: InterruptedException) { break }
            }
        }
    }

    /**
     * A message is kept only if its version matches, its sender is non-blank, at most 128
     * characters and not this device, and its type is one of three protocol types. The sender's
     * host is stored under _host before the callback runs.
     */
    private fun accept(message: JSONObject, host: String) { if (message.optInt("v") != Protocol.VERSION || message.optString("sender") == deviceId || message.optString("sender").isBlank() || message.optString("sender").length > 128 || message.optString("type") !in arrayOf(Protocol.ANNOUNCE, Protocol.STATUS, Protocol.COMMAND)) return; message.put("_host", host); onMessage(message) }
    /**
     * For each link, a socket bound to that link's address sends to the subnet broadcast, the
     * limited broadcast and the group. distinct drops repeated targets, and a failure on one
     * target does not stop the others.
     */
    fun send(json: String) { if (!alive.get()) return; sender.execute { val bytes = json.toByteArray(Charsets.UTF_8); for (link in LanLinks.active()) try { DatagramSocket(0, link.address).use { udp -> udp.broadcast = true; listOf(link.broadcast.hostAddress, "255.255.255.255", Protocol.GROUP).distinct().forEach { try { udp.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(it), Protocol.PORT)) } catch (_: Exception) {} } } } catch (e: Exception) { Log.d("PhoneCam", "LAN send ${link.name}: ${e.javaClass.simpleName}") } } }
    /**
     * The outgoing link is the first IPv4 link sharing the target's first three octets. With no
     * such link, the datagram is silently dropped.
     */
    fun sendTo(host: String, json: String) { if (!alive.get()) return; sender.execute { val target = try { InetAddress.getByName(host) } catch (_: Exception) { return@execute }; val targetBytes = target.address; val link = LanLinks.active().firstOrNull { it.address.address.size == 4 && targetBytes.size == 4 && it.address.address[0] == targetBytes[0] && it.address.address[1] == targetBytes[1] && it.address.address[2] == targetBytes[2] } ?: return@execute; try { DatagramSocket(0, link.address).use { udp -> val bytes = json.toByteArray(Charsets.UTF_8); udp.send(DatagramPacket(bytes, bytes.size, target, Protocol.PORT)) } } catch (_: Exception) {} } }
    /**
     * Each pass adds .1, .254 and 30 hosts starting after the cursor. With cursor 0 those are .1
     * to .30, and the next pass covers .31 to .60. With cursor 240 and i = 20, 260 % 254 + 1 gives
     * .7, so hosts stay in 1..254. This device's own addresses are removed, and invokeAll cancels
     * probes still running after 1500 ms.
     */
    private fun scanStep(links: List<LanLink>) { val targets = LinkedHashSet<String>(); for (link in links) { val part = link.address.address.map { it.toInt() and 255 }; val base = "${part[0]}.${part[1]}.${part[2]}."; targets += base + "1"; targets += base + "254"; for (i in 0 until 30) targets += base + ((scanCursor + i) % 254 + 1) }; scanCursor = (scanCursor + 30) % 254; val own = links.map { it.address.hostAddress }.toSet(); val jobs = targets.filterNot { it in own }.map { Callable { probe(it) } }; try { probes.invokeAll(jobs, 1500, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() } }
    // Sends one request byte over TCP and expects a length-prefixed JSON reply.
    private fun probe(host: String) { if (!alive.get()) return; try { Socket().use { socket -> socket.connect(InetSocketAddress(host, FrameServer.PORT), 320); socket.soTimeout = 450; DataOutputStream(socket.getOutputStream()).writeByte(3); val input = DataInputStream(socket.getInputStream()); val length = input.readInt(); if (length in 1..4096) { val bytes = ByteArray(length); input.readFully(bytes); accept(JSONObject(String(bytes, Charsets.UTF_8)), host) } } } catch (_: Exception) {} }
    /**
     * Not reference-counted, so one release ends the lock however often it was acquired. It is
     * null if there is no WifiManager.
     */
    fun multicastLock(): WifiManager.MulticastLock? = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.createMulticastLock("phonecam-lan")?.apply { setReferenceCounted(false); acquire() }
    /**
     * alive is cleared first so the receive error caused by closing the socket is not logged.
     */
    fun close() { alive.set(false); socket?.close(); receiver.shutdownNow(); sender.shutdownNow(); scanner.shutdownNow(); probes.shutdownNow() }
}
