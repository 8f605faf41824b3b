/*
 * Tests the director side against a LanPeer that plays a camera. The peer announces itself, sends
 * status and answers commands through the lambda that director installs. The fields clockAnswers,
 * prepareAnswer, keepaliveAnswers and startAnswer are read by that lambda on every command, so a
 * test can make the camera refuse or fall silent partway through. Commands from the app collect in
 * peer.messages and are found by action through commands and peer.await. Clock replies run offset
 * ms ahead, so start times must come out in the camera's own clock.
 */
package com.gardebex.phonecam

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.gardebex.phonecam.stubs.Phone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The director's side: the test's peer plays a camera; its previews come from this phone's own preview server. */
@RunWith(RobolectricTestRunner::class)
class DirectorTest {
    private val app = Phone.launch().get()
    private val root = app.window.decorView
    private val status = root.findViewWithTag<TextView>("status")
    private val engine: CameraEngine = ReflectionHelpers.getField(app, "engine")
    private val peer = LanPeer()
    /**
     * A CLOCK reply puts t2 and t3 at t1 + 5000, a camera clock 5 s ahead with no processing
     * delay.
     */
    private val offset = 5_000.0
    private var clockAnswers = true
    /**
     * Setting this to null makes the peer ignore PREPARE_TAKE.
     */
    private var prepareAnswer: JSONObject? = JSONObject().put("ok", true)
    private var keepaliveAnswers = true
    private var startAnswer = JSONObject().put("ok", true)

    @After fun close() { peer.close(); Phone.closeAll() }

    private fun click(description: String) = Phone.find(root, description)!!.performClick()

    private inline fun <reified T : View> views(): List<T> = Phone.views(root).filterIsInstance<T>()

    /**
     * Payloads of every message so far with this action, in arrival order; retries count
     * separately.
     */
    private fun commands(action: String) = peer.messages.map { it.getJSONObject("payload") }.filter { it.optString("action") == action }

    /**
     * The peer reports this phone's own engine state and caps, so the remote controls get the same
     * ranges as the local camera, with no preview rotation.
     */
    private fun peerStatus(recording: Boolean) = peer.send(Protocol.STATUS, JSONObject().put("name", "Stage cam").put("recording", recording)
        .put("state", engine.remoteState()).put("caps", engine.remoteCaps()).put("previewRotationDegrees", 0))

    /** Director (or Both) mode with the peer announced as a camera; returns the camera's tile image. */
    private fun director(both: Boolean = false): PreviewImageView {
        // The engine must be ready before the mode is switched.
        assertTrue(Phone.run(10_000) { engine.ready })
        // Templates are copied through JSONObject(toString()), because reply puts action, target
        // and replyTo into the body; without the copy, the shared template would change after its
        // first use.
        peer.answer = { command ->
            when (command.optString("action")) {
                "CLOCK" -> if (clockAnswers) command.getDouble("t1").let { JSONObject().put("ok", true).put("t1", it).put("t2", it + offset).put("t3", it + offset) } else null
                "PREPARE_TAKE" -> prepareAnswer?.let { JSONObject(it.toString()) }
                "ARM_KEEPALIVE" -> if (keepaliveAnswers) JSONObject().put("ok", true) else null
                "START_TAKE" -> JSONObject(startAnswer.toString())
                else -> JSONObject().put("ok", true)
            }
        }
        // One click selects Director mode; a second click selects Both.
        click("Camera / Director / Both"); if (both) click("Camera / Director / Both")
        peer.send(Protocol.ANNOUNCE, Protocol.Capability(peer.id, "Stage cam", listOf("1920×1080")).json())
        peerStatus(false)
        // A preview tile appears only after both the announce and a status have arrived.
        assertTrue(Phone.run(5_000) { views<PreviewImageView>().isNotEmpty() })
        return views<PreviewImageView>().single()
    }

    /**
     * A single-finger down and up share one down time. A positive hold runs the app that long in
     * between, which turns the tap into a long press.
     */
    private fun tap(view: View, x: Float, y: Float, hold: Long = 0) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        if (hold > 0) Phone.run(hold)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Waits until the app holds a clock estimate for the peer that is still usable at its current
     * monotonic time.
     */
    private fun clocksUsable() = assertTrue(Phone.run(8_000) { app.clocks[peer.id]?.usable(app.monoMs) == true })

    @Test
    fun multiviewShowsLiveTurnedPreviewWithRecordingState() {
        val image = director()
        // The tile needs a frame from the preview server and a LIVE label.
        assertTrue(Phone.run(6_000) { image.drawable != null && views<TextView>().any { it.text == "LIVE" } })
        val indicator = views<RecordingIndicatorView>().single()
        peerStatus(true)
        assertTrue(Phone.run(3_000) { indicator.contentDescription == "Camera is recording" })
        // No further status is sent, so within 9 s the indicator must fall back to unknown.
        assertTrue("a camera whose status stops turns to STATUS ?", Phone.run(9_000) { indicator.contentDescription == "Camera recording status unknown" })
        (image.parent as View).performClick()
        // The peer reported 0 degrees, so one rotation gives 90.
        click("Rotate selected preview")
        assertTrue(Phone.run(3_000) { image.frameRotationDegrees == 90 })
        // Monitoring enlarges the tile; going back must restore exactly the earlier height.
        val small = image.layoutParams.height
        click("Monitor selected camera")
        assertTrue(image.layoutParams.height > small)
        click("Back to multiview")
        assertEquals(small, image.layoutParams.height)
        views<EditText>().first { it.hint == "Camera name" }.setText("Stage left")
        click("Rename selected camera")
        // The rename is addressed to the peer by its id.
        peer.await { it.optString("action") == "RENAME" && it.optString("name") == "Stage left" && it.optString("target") == peer.id }
        assertTrue(Phone.run(2_000) { status.text.contains("Renamed") })
    }

    @Test
    fun remoteControlsAndTapFocusReachTheCamera() {
        val image = director()
        (image.parent as View).performClick()
        // Clicking the tile selects the camera and shows its control sliders.
        assertTrue(Phone.run(3_000) { image.drawable != null && views<SeekBar>().any { it.tag == "zoom" } })
        val zoom = views<SeekBar>().single { it.tag == "zoom" }
        // Only onStopTrackingTouch sends a setting. Progress 500 must send zoom 4.5, the value
        // SliderDecodeTest expects for a linear 1..8 range.
        zoom.progress = 500
        shadowOf(zoom).onSeekBarChangeListener.onStopTrackingTouch(zoom)
        peer.await { it.optJSONObject("settings")?.optDouble("zoom") == 4.5 }
        val iso = views<SeekBar>().single { it.tag == "iso" }
        iso.progress = 500
        shadowOf(iso).onSeekBarChangeListener.onStopTrackingTouch(iso)
        // ISO at progress 500 must arrive as about 400 and also switch on manual exposure.
        peer.await { it.optJSONObject("settings")?.let { s -> Math.abs(s.optDouble("iso") - 400) < 1 && s.optBoolean("manualExposure") } == true }
        views<Spinner>().single { it.tag == "quality" }.setSelection(0)
        peer.await { it.optJSONObject("settings")?.optString("quality") == "720p" }
        // From now on the peer refuses every command, and its error text must reach the status
        // line.
        peer.answer = { command -> JSONObject().put("ok", false).put("error", "Resolution unavailable for aspect ratio and encoder").put("state", engine.remoteState()) }
        views<Spinner>().single { it.tag == "aspect" }.setSelection(1)
        assertTrue(Phone.run(3_000) { status.text.contains("Resolution unavailable for aspect ratio and encoder") })
        peer.answer = { JSONObject().put("ok", true) }
        // A tap at the centre must send focus at (0.5, 0.5) without locking.
        tap(image, image.width / 2f, image.height / 2f)
        val focus = peer.await { it.optString("action") == "focus" }
        assertEquals(0.5, focus.getDouble("x"), 0.02); assertEquals(0.5, focus.getDouble("y"), 0.02); assertEquals(false, focus.getBoolean("lock"))
        // A 700 ms hold at a quarter of the height must lock focus at a point above centre.
        tap(image, image.width / 2f, image.height / 4f, hold = 700)
        assertTrue(peer.await { it.optString("action") == "focus" && it.getBoolean("lock") }.getDouble("y") < 0.5)
        // A tap at x = 2 lands on the bars beside the picture. After 800 ms, only the two earlier
        // focus commands may exist.
        tap(image, 2f, image.height / 2f)
        Phone.run(800)
        assertEquals("a tap on the bars sends nothing", 2, commands("focus").size)
    }

    @Test
    fun recordAllStartsEveryCameraAtOneMomentInItsOwnClock() {
        // Both mode, so the local camera records alongside the peer.
        director(both = true)
        clocksUsable()
        click("Record all cameras")
        // The preparation names this phone as its director.
        val prepare = peer.await { it.optString("action") == "PREPARE_TAKE" }
        assertEquals(app.id, prepare.getString("directorId"))
        val start = peer.await { it.optString("action") == "START_TAKE" }
        assertEquals(prepare.getString("takeId"), start.getString("takeId"))
        // The start moment is about 1.5 s after now, converted by the 5000 ms offset into the
        // peer's clock; for example, monoMs 20000 gives about 26500, within 250 ms.
        assertEquals(app.monoMs + offset + 1_500, start.getLong("masterTimeMs").toDouble(), 250.0)
        assertTrue(status.text.toString(), Phone.run(10_000) { status.text.startsWith("● REC  ${start.getString("takeId")}") })
        // The history is captured before stopping, since SAVED LOCALLY can be replaced at once.
        val states = statusHistory(status)
        click("Stop all cameras")
        // The stop must carry the same takeId as the start.
        peer.await { it.optString("action") == "STOP_TAKE" && it.optString("takeId") == start.getString("takeId") }
        assertTrue(status.text.toString(), Phone.run(8_000) { "SAVED LOCALLY" in states })
    }

    @Test
    fun armedCamerasStartAtOnceAndALapsedLeaseDisarms() {
        director()
        clocksUsable()
        // Arming must also start keepalive commands to the peer.
        click("Arm all cameras")
        assertTrue(Phone.run(4_000) { app.armed && status.text.contains("ARMED") })
        peer.await { it.optString("action") == "ARM_KEEPALIVE" }
        click("Record all cameras")
        // An armed take is already prepared, so the start must come within 1 s.
        peer.await(1_000) { it.optString("action") == "START_TAKE" }
        // Every PREPARE_TAKE so far carries one takeId, so recording reused the armed preparation.
        assertEquals("no second preparation", 1, commands("PREPARE_TAKE").map { it.getString("takeId") }.distinct().size)
        click("Stop all cameras")
        // With keepalives unanswered, the lease lapses within 8 s and the app disarms. That lapse
        // sends the second STOP_TAKE, after the one from Stop all.
        keepaliveAnswers = false
        click("Arm all cameras")
        assertTrue(Phone.run(4_000) { app.armed })
        assertTrue(status.text.toString(), Phone.run(8_000) { !app.armed && status.text.contains("Arm lease lapsed") })
        assertEquals(2, commands("STOP_TAKE").size)
    }

    @Test
    fun preparationRoundFailsOnRefusalTimeoutAndStaleClock() {
        director()
        // With no clock replies, no estimate becomes usable. The round fails as expired and sends
        // STOP_TAKE.
        clockAnswers = false
        click("Record all cameras")
        assertTrue(status.text.toString(), Phone.run(4_000) { status.text.contains("Clock estimate expired") })
        peer.await { it.optString("action") == "STOP_TAKE" }
        clockAnswers = true
        clocksUsable()
        // An explicit refusal must show as a rejected preparation.
        prepareAnswer = JSONObject().put("ok", false).put("error", "Camera reserved or recording")
        click("Record all cameras")
        assertTrue(status.text.toString(), Phone.run(4_000) { status.text.contains("Camera rejected preparation") })
        // A null answer makes the peer silent. Clearing messages limits the counts below to this
        // round: more than two PREPARE_TAKE commands means retries, and no START_TAKE may follow a
        // timeout.
        prepareAnswer = null
        peer.messages.clear()
        click("Record all cameras")
        assertTrue(status.text.toString(), Phone.run(9_000) { status.text.contains("Camera preparation timed out") })
        assertTrue("silent cameras are asked again", commands("PREPARE_TAKE").size > 2)
        assertEquals(0, commands("START_TAKE").size)
        prepareAnswer = JSONObject().put("ok", true)
        // Preparation succeeds but the start is refused, so the app must stop the take it just
        // started.
        startAnswer = JSONObject().put("ok", false).put("error", "Project changed since preparation")
        click("Record all cameras")
        val refused = peer.await { it.optString("action") == "START_TAKE" }.getString("takeId")
        peer.await { it.optString("action") == "STOP_TAKE" && it.optString("takeId") == refused }
    }
}
