/*
 * Captures microphone audio on a background thread, preferring stereo and falling back to mono,
 * and hands the sink a copy of each read buffer with a monotonic timestamp in microseconds. While
 * reading, it keeps each channel's RMS level in dBFS, clamped to -60..0, in leftDb and rightDb.
 * start creates the recorder and the thread. close stops the loop, waits up to 500 ms for the
 * thread, then releases the recorder and drops the sink.
 */
package com.gardebex.phonecam

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

class AudioInput {
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)
    @Volatile var sink: ((ByteArray, Long) -> Unit)? = null
    @Volatile var channels = 0
        private set
    @Volatile var leftDb = -60f
        private set
    @Volatile var rightDb = -60f
        private set

    fun start(): Boolean {
        if (running.get()) return true
        // A recorder left by a loop that ended on an error is released before a new one is made.
        recorder?.release(); recorder = null
        val stereo = create(AudioFormat.CHANNEL_IN_STEREO)
        val mono = if (stereo == null) create(AudioFormat.CHANNEL_IN_MONO) else null
        recorder = stereo ?: mono ?: return false
        // channels is set before the thread starts because loop sizes its buffer from it.
        channels = if (stereo != null) 2 else 1
        running.set(true)
        thread = Thread(::loop, "PhoneCamAudio").also { it.start() }
        return true
    }

    private fun create(mask: Int): AudioRecord? {
        return try {
            val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is twice the platform minimum but at least 8192 bytes. A recorder that
            // does not initialize is released, and null is returned.
            if (min <= 0) null else AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT, max(min * 2, 8192)).also { if (it.state != AudioRecord.STATE_INITIALIZED) { it.release(); return null } }
        } catch (_: Exception) {
            null
        }
    }

    private fun loop() {
        val audio = recorder ?: return
        // Holds 2048 frames of 16-bit samples per channel: 4096 bytes for mono, 8192 for stereo.
        val buffer = ByteArray(2048 * channels)
        try {
            audio.startRecording()
            while (running.get()) {
                val read = audio.read(buffer, 0, buffer.size)
                if (read > 0) {
                    var left = 0.0; var right = 0.0; var frames = 0
                    var pos = 0
                    // Levels use whole frames only. A trailing partial frame is skipped here but
                    // still reaches the sink.
                    while (pos + channels * 2 <= read) {
                        // Little-endian sample: the low byte is masked to unsigned, and toShort
                        // restores the sign from the high byte.
                        val l = ((buffer[pos + 1].toInt() shl 8) or (buffer[pos].toInt() and 255)).toShort().toDouble(); left += l * l
                        if (channels == 2) { val r = ((buffer[pos + 3].toInt() shl 8) or (buffer[pos + 2].toInt() and 255)).toShort().toDouble(); right += r * r }
                        frames++; pos += channels * 2
                    }
                    if (frames > 0) { leftDb = db(sqrt(left / frames)); rightDb = if (channels == 2) db(sqrt(right / frames)) else -60f }
                    sink?.invoke(buffer.copyOf(read), System.nanoTime() / 1000)
                }
            }
        } catch (_: Exception) {
        } finally {
            try { audio.stop() } catch (_: Exception) {}
            // A loop that ends on an error is no longer running, so the next start makes a new
            // recorder.
            running.set(false)
        }
    }

    /**
     * Example: rms 3276.8 gives a ratio of 0.1 and -20 dB. Silence is floored at 0.001, which
     * gives -60.
     */
    private fun db(rms: Double): Float = (20 * log10((rms / 32768.0).coerceAtLeast(.001))).toFloat().coerceIn(-60f, 0f)
    fun close() { running.set(false); recorder?.stop(); thread?.join(500); recorder?.release(); recorder = null; sink = null }
    companion object { const val SAMPLE_RATE = 48000 }
}
