/*
 * Runs a TCP server on a fixed port that reads one command byte per connection and either replies
 * with a length-prefixed identity string or sends length-prefixed JPEG frames of the TextureView's
 * source surface. Connections are accepted on one thread and handed to a bounded client pool.
 * nextFrame asks PreviewProfiles whether to produce a frame or wait for one. When it is told to
 * produce, a producer thread copies the surface into a Bitmap with PixelCopy on a dedicated
 * HandlerThread and compresses it. close() stops the accept loop, closes tracked sockets and
 * executors, and quits the copy thread once no copy is outstanding.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** LAN preview server that answers identity requests and serves JPEG preview frames. */
class FrameServer(
    private val texture: TextureView,
    private val identity: () -> String,
    private val canPreview: () -> Boolean,
    private val bufferSize: () -> Size?,
    private val sourceSurface: () -> Surface?
) {
    private var server: ServerSocket? = null
    private val running = AtomicBoolean(false)
    private val acceptor = Executors.newSingleThreadExecutor()
    /**
     * Six threads plus a queue of six allow up to twelve connections at once; a thirteenth makes
     * execute throw RejectedExecutionException, which start() handles by closing that socket.
     */
    private val clients = ThreadPoolExecutor(6, 6, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(6))
    private val producers = Executors.newFixedThreadPool(2)
    private val copyWorker = HandlerThread("PhoneCamPreviewCopy").apply { start() }
    private val copyHandler = Handler(copyWorker.looper)
    private val profiles = PreviewProfiles()
    private val activeCopies = AtomicInteger(0)
    private val activeSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Cancelled deadlines are removed from the queue at once, so finished legacy requests do not
     * pile up scheduled tasks.
     */
    private val deadlines = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    private val power = texture.context.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun start() {
        if (!running.compareAndSet(false, true)) return
        acceptor.execute { try {
            ServerSocket(PORT).use { socket -> server = socket
                // Every accepted socket is tracked so close() can force it shut; serve removes it
                // when the connection ends.
                while (running.get()) { val client = socket.accept(); activeSockets.add(client)
                    try { clients.execute { serve(client) } } catch (_: RejectedExecutionException) { activeSockets.remove(client); client.close() } } }
        } catch (e: IOException) { if (running.get()) Log.w("PhoneCam", "Preview server unavailable", e) } }
    }

    private fun serve(socket: Socket) = socket.use {
        try {
            // Bounds the wait for the command byte to 1.5 s. Any other command value writes
            // nothing, and the socket is simply closed by use.
            socket.soTimeout = 1_500
            val input = DataInputStream(socket.inputStream); val output = DataOutputStream(socket.outputStream)
            val command = input.readUnsignedByte()
            // Identity reply is a 4-byte big-endian length followed by the string's UTF-8 bytes.
            if (command == 3) { val value = identity().toByteArray(); output.writeInt(value.size); output.write(value); output.flush(); return@use }
            // Commands 2 and 5 select inspect quality with profile mode 2; commands 1 and 4 use
            // mode 1.
            val inspect = command == 2 || command == 5; val mode = if (inspect) 2 else 1
            when (command) {
                1, 2 -> serveLegacy(mode, inspect, output, socket)
                4, 5 -> serveStream(mode, inspect, output, socket)
            }
        } catch (_: Exception) { } finally { activeSockets.remove(socket) }
    }

    private fun serveLegacy(mode: Int, inspect: Boolean, output: DataOutputStream, socket: Socket) {
        // A single-frame request is capped at 1.5 s by closing the socket from another thread. If
        // the scheduler was shut down by close(), nothing is sent.
        val deadline = try { deadlines.schedule(
            Runnable { try { socket.close() } catch (_: Exception) { } }, 1_500, TimeUnit.MILLISECONDS) }
        catch (_: RejectedExecutionException) { return }
        try { val frame = nextFrame(mode, inspect) ?: return
            output.writeInt(frame.size); output.write(frame); output.flush() } finally { deadline.cancel(false) }
    }

    private fun serveStream(mode: Int, inspect: Boolean, output: DataOutputStream, socket: Socket) {
        // The read timeout is cleared because streaming only writes. The loop ends when close()
        // shuts the socket or a write throws.
        socket.soTimeout = 0
        while (running.get() && !socket.isClosed) {
            val started = SystemClock.elapsedRealtime(); nextFrame(mode, inspect)?.let { output.writeInt(it.size); output.write(it); output.flush() }
            val hot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
            // The sleep fills out the rest of the frame interval, with a floor of 8 ms. For
            // example, with a 100 ms interval, a frame that took 30 ms sleeps 70 ms, and one that
            // took 120 ms sleeps 8 ms.
            val delay = (PreviewGeometry.intervalMs(inspect, hot) - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(8L)
            try { Thread.sleep(delay) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
    }

    private fun nextFrame(mode: Int, inspect: Boolean): ByteArray? {
        if (!canPreview()) return null
        val hot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
        val source = bufferSize() ?: return null; val surface = sourceSurface() ?: return null
        if (source.width <= 0 || source.height <= 0 || !texture.isAvailable) return null; val target = PreviewGeometry.fit(source.width, source.height, inspect, hot)
        // As a data class, the key compares by value, so frames are only matched when the surface,
        // source size, target size and thermal flag all agree.
        val key = SourceKey(surface, source.width, source.height, target.width, target.height, hot)
        // The interval is converted from milliseconds to nanoseconds to match the
        // elapsedRealtimeNanos clock.
        val request = profiles.acquire(mode, key, SystemClock.elapsedRealtimeNanos(), PreviewGeometry.intervalMs(inspect, hot) * 1_000_000)
        // A ticket means this caller must start production. If the producer pool rejects the task,
        // the ticket is finished with null so waiters are not left hanging.
        request.ticket?.let { ticket -> try { producers.execute { produce(ticket, key, inspect) } }
            catch (_: RejectedExecutionException) { profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos()) } }
        // Uses bytes already in the request if present; otherwise blocks up to 750 ms for a
        // matching frame.
        return request.bytes ?: profiles.await(mode, key, 750)
    }

    private fun produce(ticket: PreviewProfiles.Ticket, key: SourceKey, inspect: Boolean) {
        if (!running.get()) { profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos()); return }
        // The bitmap has the target size, and PixelCopy scales the source into it.
        val bitmap = Bitmap.createBitmap(key.width, key.height, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        val state = AtomicInteger(0) // 0 pending, 1 success, 2 failed, 3 timed out.
        activeCopies.incrementAndGet()
        // The callback and the waiting thread race on state. Whichever side fails to win the CAS
        // from 0 takes responsibility for recycling the bitmap and finishing the ticket.
        try { PixelCopy.request(key.surface, bitmap, { result ->
            if (state.compareAndSet(0, if (result == PixelCopy.SUCCESS) 1 else 2)) latch.countDown()
            else { bitmap.recycle(); profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos()) }
            // The copy thread is quit here when close() ran while this copy was outstanding,
            // because close() skips quitting in that case.
            if (activeCopies.decrementAndGet() == 0 && !running.get()) copyWorker.quitSafely()
        }, copyHandler) }
        catch (_: Exception) { activeCopies.decrementAndGet(); bitmap.recycle(); profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
            if (!running.get() && activeCopies.get() == 0) copyWorker.quitSafely(); return }
        try { latch.await(700, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        // Winning 0→3 means the copy timed out, and the late callback will clean up. Losing means
        // the callback already set success or failure.
        if (!state.compareAndSet(0, 3)) {
            if (state.get() != 1 || !running.get()) { bitmap.recycle(); profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos()); return }
            try {
                val bytes = ByteArrayOutputStream().use { stream ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, if (inspect) 80 else 54, stream)) null
                    else stream.toByteArray()
                }
                profiles.finish(ticket, bytes, SystemClock.elapsedRealtimeNanos())
            } catch (_: Exception) {
                profiles.finish(ticket, null, SystemClock.elapsedRealtimeNanos())
            }
            bitmap.recycle()
        }
    }

    private data class SourceKey(val surface: Surface, val sourceWidth: Int, val sourceHeight: Int,
        val width: Int, val height: Int, val hot: Boolean)

    /**
     * getAndSet ensures the shutdown runs once. Closing the ServerSocket makes accept throw, and
     * the running flag is already false, so no warning is logged.
     */
    fun close() { if (running.getAndSet(false)) { profiles.close(); server?.close()
        activeSockets.forEach { try { it.close() } catch (_: Exception) { } }; activeSockets.clear()
        acceptor.shutdownNow(); clients.shutdownNow(); producers.shutdownNow(); deadlines.shutdownNow()
        if (activeCopies.get() == 0) copyWorker.quitSafely() } }
    companion object { const val PORT = 45455 }
}
