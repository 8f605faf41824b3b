/*
 * Tests local recording, recovery of a take left behind by another process, and restarting the
 * microphone after a failed read. Videos are checked through MediaStore for name, pending flag and
 * stored size. Status changes are tracked through statusHistory, because short-lived lines can be
 * replaced before a poll sees them. The journal directory and the take-timing files are read from
 * app storage after each take.
 */
package com.gardebex.phonecam

import android.content.ContentValues
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.gardebex.phonecam.stubs.Frames
import com.gardebex.phonecam.stubs.Phone
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/**
 * The first words of each line that [status] shows from now on, in order. A finished take's SAVED
 * LOCALLY can be replaced at once by CAMERA READY when the recorder finishes before the new
 * preview's first frame, so tests read this history rather than the line at one moment.
 */
fun statusHistory(status: TextView) = ArrayList<String>().also { states ->
    status.addTextChangedListener(object : TextWatcher {
        // Keeps the first line's text before the first double space, and drops a repeat of the
        // previous entry; for example, "● REC  take-1" adds "● REC" once.
        override fun afterTextChanged(text: Editable) { text.lines().first().substringBefore("  ").takeIf { it != states.lastOrNull() }?.let { states += it } }
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Directory of journal entries for takes still being written; it must be empty once a take is
     * saved.
     */
    private val journal = File(context.filesDir, "PhoneCamPendingRecordings")

    @After fun close() = Phone.closeAll()

    /** Display name, pending flag and size of each video in MediaStore. */
    private fun videos() = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns._ID), null, null, null)!!.use { cursor ->
        generateSequence { if (cursor.moveToNext()) Triple(cursor.getString(0), cursor.getInt(1), context.contentResolver.openInputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(cursor.getLong(2).toString()).build())!!.use { it.readBytes().size }) else null }.toList()
    }

    @Test
    fun recordLocalTwiceSavesTwoFinishedClips() {
        val app = Phone.launch().get()
        val root = app.window.decorView
        val status = root.findViewWithTag<TextView>("status")
        val states = statusHistory(status)
        // Two takes in one app: the second checks that recording works again after a finished
        // take.
        repeat(2) { take ->
            states.clear()
            assertTrue(Phone.run(10_000) { ReflectionHelpers.getField<CameraEngine>(app, "engine").ready })
            Phone.find(root, "Record local take")!!.performClick()
            assertTrue(status.text.toString(), Phone.run(8_000) { status.text.startsWith("● REC") })
            // About 1.5 s of recording, so the clip holds enough frames for the size check.
            Phone.run(1_500)
            Phone.find(root, "Stop local take")!!.performClick()
            // Searches the history from ● REC onward, so a line that was quickly replaced still
            // counts.
            assertTrue(status.text.toString(), Phone.run(8_000) { "SAVED LOCALLY" in states.dropWhile { it != "● REC" } })
            assertEquals(listOf("● REC", "FINALIZING", "SAVED LOCALLY"), states.dropWhile { it != "● REC" }.take(3))
            val clips = videos()
            assertEquals(take + 1, clips.size)
            // Every clip must match the name pattern, be no longer pending and hold more than 20
            // encoded frames.
            assertTrue(clips.all { (name, pending, size) -> name.matches(Regex("PhoneCam_local-[0-9]+_[0-9]+\\.mp4")) && pending == 0 && size > 20 * Frames.ENCODED_BYTES })
        }
        assertEquals(0, journal.listFiles()?.size ?: 0)
        // Each take writes one timing file with its first sensor timestamp in the
        // elapsedRealtimeNanos domain.
        val timing = File(context.filesDir, "PhoneCamTakeTiming").listFiles()!!.map { JSONObject(it.readText()) }
        assertEquals(2, timing.size)
        assertTrue(timing.all { it.getString("firstSensorTimestampDomain") == "elapsedRealtimeNanos" && it.getLong("firstSensorTimestampNs") > 0 && it.has("startCallMonoMs") })
    }

    @Test
    fun cameraOpenRemovesHalfWrittenTakeOfAnotherProcess() {
        // A pending MediaStore item and a journal entry naming it stand for a take whose process
        // was killed during writing.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "PhoneCam_take-1_42.mp4"); put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/PhoneCam/")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4"); put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val item = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        journal.mkdirs()
        File(journal, "left.json").writeText(JSONObject().put("process", "killed").put("uri", item.toString()).put("legacy", "").put("filename", "PhoneCam_take-1_42.mp4").toString())
        // A new process: recovery runs once per process.
        ReflectionHelpers.getStaticField<AtomicBoolean>(PendingRecordingJournal::class.java, "recovered").set(false)
        // After the camera opens, the item and its journal entry must both be gone.
        val status = Phone.launch().get().window.decorView.findViewWithTag<TextView>("status")
        assertTrue(Phone.run(10_000) { status.text.startsWith("CAMERA READY") })
        assertEquals(emptyList<Any>(), videos())
        assertEquals(0, journal.listFiles()!!.size)
    }

    @Test
    fun microphoneStartsAgainAfterItsReadFailed() {
        // The first read throws as if another app held the microphone; later reads return the full
        // size after 10 ms.
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (reads.getAndIncrement() == 0) throw IllegalStateException("Microphone taken by another app")
                Thread.sleep(10); return sizeInBytes
            }
        })
        val delivered = AtomicBoolean(false)
        val audio = AudioInput().apply { sink = { _, _ -> delivered.set(true) } }
        // start is called on every poll, and the test passes once a later start delivers audio to
        // the sink.
        assertTrue("a later start records again", Phone.run(3_000) { audio.start(); delivered.get() })
        audio.close()
    }
}
