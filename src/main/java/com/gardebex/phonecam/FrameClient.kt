/*
 * Pulls preview frames from a FrameServer over TCP on one background thread, opening a new
 * connection after each request or failure until closed. Each connection sends one request byte
 * chosen from the inspect flag and from whether streaming is currently trusted. It then reads
 * length-prefixed encoded images. Decoded bitmaps go to onFrame with a display rotation built from
 * the volatile view settings, and status text reaches onStatus only when it changes. The stream
 * bookkeeping fields are read and written only on the worker thread.
 */
package com.gardebex.phonecam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FrameClient(
    private val host: String,
    private val onFrame: (Bitmap, Int) -> Unit,
    private val onStatus: (String) -> Unit
) {
    private val running = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set from other threads and read by the worker for each frame, so changes take effect on the
     * next decoded frame or, for inspect, the next request.
     */
    @Volatile var rotationDegrees: Int = 0
    @Volatile var landscapeViewer: Boolean = false
    @Volatile var inspect: Boolean = false
    private var lastStatus = ""
    private var streamCapable: Boolean? = null
    private var legacyUntilMs = 0L
    private var streamFailures = 0

    /**
     * Drops repeats, so onStatus fires once for LIVE across a whole stream rather than per frame.
     */
    private fun status(value: String) {
        if (lastStatus != value) {
            lastStatus = value
            onStatus(value)
        }
    }

    fun start() {
        // A second start while running is ignored, so only one worker loop ever runs.
        if (!running.compareAndSet(false, true)) return
        worker.execute {
            while (running.get()) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, FrameServer.PORT), 800)
                        // Connecting waits at most 800 ms and each read 1500 ms, so a silent
                        // server raises an exception and the loop retries instead of hanging.
                        socket.soTimeout = 1500
                        val inspectMode = inspect
                        val now = SystemClock.elapsedRealtime()
                        // Fall back to single-frame requests while a recent stream attempt has failed
                        val useStream = streamCapable != false || now >= legacyUntilMs
                        DataOutputStream(socket.getOutputStream()).apply {
                            // Values 4 and 5 request a continuous stream and 1 and 2 a single
                            // frame, with the higher value of each pair used when inspect is on.
                            writeByte(
                                when {
                                    useStream && inspectMode -> 5
                                    useStream -> 4
                                    inspectMode -> 2
                                    else -> 1
                                }
                            )
                            flush()
                        }
                        val input = DataInputStream(socket.getInputStream())
                        var received = false
                        while (running.get()) {
                            // Each frame is a 4-byte big-endian length followed by that many
                            // bytes; a length outside 1..2,000,000 aborts the connection before
                            // any allocation.
                            val length = input.readInt()
                            if (length !in 1..2_000_000) throw IOException("Invalid preview frame")
                            val data = ByteArray(length)
                            input.readFully(data)
                            received = true
                            showFrame(data)
                            if (useStream) {
                                streamCapable = true
                                streamFailures = 0
                            }
                            // A single-frame request ends after one image. A stream is dropped
                            // when inspect changes, so the next connection sends the matching
                            // request byte.
                            if (!useStream || inspect != inspectMode) break
                        }
                        if (useStream && received) {
                            streamCapable = true
                        }
                    }
                } catch (exception: Exception) {
                    // Until a stream has worked, failures outside the single-frame window count:
                    // two mark streaming unsupported for 30 s, and one after that window starts it
                    // again. Once true, later errors never clear it.
                    if (streamCapable != true && SystemClock.elapsedRealtime() >= legacyUntilMs && ++streamFailures >= 2) {
                        streamCapable = false
                        legacyUntilMs = SystemClock.elapsedRealtime() + 30_000
                    }
                    status("PREVIEW RETRY · ${exception.javaClass.simpleName}")
                    try {
                        // This pause is ended early by the interrupt from close, which then exits
                        // the worker loop.
                        Thread.sleep(120)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        }
    }

    private fun showFrame(data: ByteArray) {
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size)
        if (decoded == null) {
            status("DECODE ERROR")
            return
        }
        // For example, rotationDegrees -90 normalizes to 270, and a portrait bitmap in a landscape
        // viewer adds 90, giving display 0.
        val turn = ((rotationDegrees % 360) + 360) % 360
        val phoneLandscape = landscapeViewer && decoded.height > decoded.width
        val display = (turn + if (phoneLandscape) 90 else 0) % 360
        onFrame(decoded, display)
        status("LIVE")
    }

    fun close() {
        // Clearing running stops the read loop at its next check, and shutdownNow interrupts the
        // worker so a pending sleep ends at once.
        running.set(false)
        worker.shutdownNow()
    }
}
