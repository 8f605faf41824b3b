/*
 * Lists up, non-loopback interfaces, skips those whose names mark them as cellular, tunnel or
 * virtual, and labels the rest by name prefix. Only private-range IPv4 addresses are kept, and the
 * two highest-ranked links are returned. It is queried fresh on every scan and send, so the result
 * follows the current interfaces.
 */
package com.gardebex.phonecam

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/** One usable LAN address with its broadcast address, interface name, kind label and rank. */
data class LanLink(val address: InetAddress, val broadcast: InetAddress, val name: String, val label: String, val score: Int)

object LanLinks {
    fun active(): List<LanLink> {
        val links = ArrayList<LanLink>()
        try {
            for (nic in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp || nic.isLoopback) continue
                val name = nic.name.lowercase(Locale.ROOT)
                if (listOf("rmnet", "ccmni", "pdp", "wwan", "cell", "ril", "clat", "ipsec", "tun", "tap", "ppp", "dummy", "lo").any(name::startsWith)) continue
                val label = when {
                    // The hotspot checks come first, and the regex must match the whole name, so
                    // ap0 counts but apx does not.
                    name.startsWith("softap") || name.startsWith("hotspot") || name.startsWith("swlan") || name.startsWith("ap_br_") || Regex("ap\\d+").matches(name) -> "HOTSPOT"
                    name.startsWith("wlan") || name.startsWith("wifi") || name.startsWith("wl") -> "WI-FI"
                    name.startsWith("eth") || name.startsWith("en") -> "ETHERNET"
                    name.startsWith("usb") || name.startsWith("rndis") -> "USB LAN"
                    else -> "LAN"
                }
                // The rank decides which links survive the cut to two, with a hotspot ahead of
                // Wi-Fi.
                val score = when (label) { "HOTSPOT" -> 1200; "WI-FI" -> 1100; "ETHERNET" -> 950; "USB LAN" -> 900; else -> 200 }
                for (address in nic.interfaceAddresses) {
                    val ipv4 = address.address as? Inet4Address ?: continue
                    if (ipv4.isLoopbackAddress || ipv4.isLinkLocalAddress || ipv4.isAnyLocalAddress) continue
                    val bytes = ipv4.address.map { it.toInt() and 0xff }
                    // && binds tighter than ||, so this tests 10/8, 172.16/12 and 192.168/16.
                    val private = bytes[0] == 10 || bytes[0] == 172 && bytes[1] in 16..31 || bytes[0] == 192 && bytes[1] == 168
                    if (!private) continue
                    val broadcast = address.broadcast ?: InetAddress.getByName("${bytes[0]}.${bytes[1]}.${bytes[2]}.255")
                    links.add(LanLink(ipv4, broadcast, name, label, score))
                }
            }
        } catch (_: Exception) {}
        // The sort is stable, so links with equal scores keep their interface order. An exception
        // partway through returns the links collected so far.
        return links.sortedByDescending { it.score }.take(2)
    }
    /**
     * Reports the top-ranked link, or a join prompt when none qualify.
     */
    fun status(): String = active().firstOrNull()?.let { "${it.label} ${it.address.hostAddress}" } ?: "NO LAN · JOIN WI-FI / HOTSPOT"
}
