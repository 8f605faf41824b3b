/*
 * Checks how FrameClient falls back when the preview server sends single frames but drops streams.
 * The server records the first byte of each connection. It answers a single-frame request (1) with
 * a 4-byte length of 1 and one byte, and closes a stream request (4) at once. The client must try
 * streaming twice and then take single frames. Once the simulated clock passes 31 s, it must try a
 * stream again and then return to single frames.
 */
package com.gardebex.phonecam

import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** A director's preview of a camera whose preview server sends single frames but cannot stream. */
@RunWith(RobolectricTestRunner::class)
class FrameClientTest {
    @Test
    fun streamFailureAfterTheSingleFrameWindowStartsItAgain() {
        val requests = LinkedBlockingQueue<Int>()
        ServerSocket().use { server ->
            server.bind(InetSocketAddress("10.77.9.3", FrameServer.PORT))
            // A daemon thread accepts connections until the server closes. Accept errors after the
            // close are ignored.
            thread(isDaemon = true) {
                while (!server.isClosed) try {
                    server.accept().use { socket ->
                        // A single-frame request (1) gets one frame; a stream request (4) is dropped.
                        if (socket.getInputStream().read().also { requests += it } == 1) DataOutputStream(socket.getOutputStream()).apply { writeInt(1); write(0) }
                    }
                } catch (_: IOException) {}
            }
            val client = FrameClient("10.77.9.3", { _, _ -> }, {}).apply { start() }
            try {
                // Each poll waits up to 5 s, so a stalled client fails here instead of hanging.
                assertEquals(listOf(4, 4, 1), List(3) { requests.poll(5, TimeUnit.SECONDS) })
                // Moves Robolectric's clock past the single-frame window without real waiting.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
                // Skips single-frame requests until the next stream attempt appears.
                while (requests.poll(5, TimeUnit.SECONDS)!! != 4) Unit
                assertEquals("a failed stream starts single frames again", 1, requests.poll(5, TimeUnit.SECONDS))
            } finally { client.close() }
        }
    }
}
