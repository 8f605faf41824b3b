/*
 * Robolectric tests run the launched app as a LAN camera and check it from the outside. A LanPeer
 * receives the camera's announce and status messages and sends it JSON commands, while fetch opens
 * raw TCP requests to the preview server. Each test first waits in ready() for the status view to
 * read CAMERA READY, then makes assertions on replies, on files under filesDir and on status text.
 * The app, status view and peer are created fresh for each test instance, and close() releases the
 * peer and all phones after every test.
 */
package com.gardebex.phonecam

import android.graphics.BitmapFactory
import android.widget.TextView
import com.gardebex.phonecam.stubs.Phone
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The camera's side of the LAN: found by a director, obeying its commands. */
@RunWith(RobolectricTestRunner::class)
class CameraLanTest {
    private val app = Phone.launch().get()
    private val status = app.window.decorView.findViewWithTag<TextView>("status")
    private val peer = LanPeer()

    @After fun close() { peer.close(); Phone.closeAll() }

    /**
     * Polls for up to 10 seconds; on failure the assertion message is the current status text.
     */
    private fun ready() = assertTrue(status.text.toString(), Phone.run(10_000) { status.text.startsWith("CAMERA READY") })

    /** Sends one TCP request byte to the preview server and reads one length-prefixed reply. */
    private fun fetch(command: Int): ByteArray {
        var bytes: ByteArray? = null
        // The reply is a 4-byte big-endian length from readInt followed by exactly that many
        // bytes. The socket work runs on its own thread while Phone.run waits for that thread to
        // end.
        val reader = Thread { Socket("10.77.9.2", FrameServer.PORT).use { socket -> socket.getOutputStream().write(command); DataInputStream(socket.getInputStream()).apply { bytes = ByteArray(readInt()).also { readFully(it) } } } }.apply { start() }
        Phone.run(5_000) { !reader.isAlive }
        // If the reader did not finish within 5 seconds or threw, bytes is still null and the !!
        // fails the test.
        return bytes!!
    }

    @Test
    fun announcesItselfAndServesIdentityAndPreview() {
        ready()
        // Waits for an ANNOUNCE whose id matches this app, skipping announcements from any other
        // sender.
        val announce = peer.await(type = Protocol.ANNOUNCE) { it.optString("id") == app.id }
        assertEquals("1920×1080", announce.getJSONArray("qualities").getString(0))
        val state = peer.await(type = Protocol.STATUS) { it.has("caps") && it.getJSONObject("state").has("zoom") }
        assertFalse(state.getBoolean("recording")); assertEquals(0, state.getInt("previewRotationDegrees"))
        // Request byte 3 returns the identity as JSON text, and request byte 1 returns image bytes
        // that BitmapFactory must be able to decode.
        val identity = JSONObject(String(fetch(3)))
        assertEquals(Protocol.ANNOUNCE, identity.getString("type")); assertEquals(app.id, identity.getString("sender"))
        val frame = fetch(1).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertNotNull(frame)
        assertTrue("a portrait preview", frame.height > frame.width)
    }

    @Test
    fun appliesDirectorSettingsAndFocus() {
        ready()
        val zoom = peer.command(JSONObject().put("action", "settings").put("settings", JSONObject().put("zoom", 2.5)))
        assertTrue(zoom.optString("error"), zoom.getBoolean("ok")); assertEquals(2.5, zoom.getJSONObject("state").getDouble("zoom"), 0.001)
        val square = peer.command(JSONObject().put("action", "settings").put("settings", JSONObject().put("aspect", "4:3")))
        // A rejected setting still returns the state, and the aspect stays at its earlier 16:9.
        assertFalse(square.getBoolean("ok")); assertEquals("Resolution unavailable for aspect ratio and encoder", square.getString("error"))
        assertEquals("16:9", square.getJSONObject("state").getString("aspect"))
        val focus = peer.command(JSONObject().put("action", "focus").put("x", 0.5).put("y", 0.5).put("lock", true))
        assertTrue(focus.optString("error"), focus.getBoolean("ok")); assertEquals("LOCKED", focus.getJSONObject("state").getString("focusStatus"))
        val format = peer.command(JSONObject().put("action", "settings").put("settings", JSONObject().put("quality", "720p").put("whiteBalancePreset", "DAYLIGHT")))
        assertTrue(format.optString("error"), format.getBoolean("ok"))
        assertEquals("720p", format.getJSONObject("state").getString("quality")); assertEquals("DAYLIGHT", format.getJSONObject("state").getString("whiteBalancePreset"))
        val bad = peer.command(JSONObject().put("action", "settings").put("settings", JSONObject().put("iso", 99_999)))
        assertEquals("Out of range iso", bad.getString("error"))
    }

    @Test
    fun takesPartInSynchronizedTakeOfAProject() {
        ready()
        val project = JSONObject().put("projectId", UUID.randomUUID().toString()).put("projectNameAtCapture", "Interview B").put("projectRevisionAtCapture", 2)
        // Copying through toString keeps project free of the prepare fields, and command is given
        // another copy so prepare stays reusable for the repeat.
        val prepare = JSONObject(project.toString()).put("action", "PREPARE_TAKE").put("takeId", "take-7").put("commandId", "prepare-7").put("directorId", peer.id)
        assertTrue(peer.command(JSONObject(prepare.toString())).getBoolean("ok"))
        peer.messages.clear()
        // The repeat reuses the same commandId and takeId, and the next check requires that it
        // left only one assignment file.
        assertTrue("a repeated prepare gets the same answer", peer.command(JSONObject(prepare.toString())).getBoolean("ok"))
        val assignments = File(app.filesDir, "PhoneCamTakeAssignments").listFiles()!!
        assertEquals(1, assignments.size)
        val assignment = JSONObject(assignments[0].readText())
        assertEquals("Interview B", assignment.getString("projectNameAtCapture")); assertEquals("take-7", assignment.getString("takeId"))
        assertEquals(listOf("Interview B"), ProjectsStore(app).catalog.all().map { it.projectNameAtCapture })
        // Sending t1 as 0 gets the camera's time back as t3; with t3 at 10000 the start is set for
        // masterTimeMs 11500.
        val now = peer.command(JSONObject().put("action", "CLOCK").put("t1", 0.0)).getDouble("t3")
        val start = JSONObject(project.toString()).put("action", "START_TAKE").put("takeId", "take-7").put("directorId", peer.id).put("masterTimeMs", (now + 1_500).toLong())
        // Revision 3 differs from the 2 used at prepare, so this start is refused; the unchanged
        // start on the next line is accepted.
        val changed = peer.command(JSONObject(start.toString()).put("projectRevisionAtCapture", 3))
        assertEquals("Project changed since preparation", changed.getString("error"))
        assertTrue(peer.command(start).getBoolean("ok"))
        assertTrue(status.text.toString(), Phone.run(10_000) { status.text.startsWith("● REC  take-7") })
        // Captured before STOP_TAKE so that a SAVED LOCALLY status can still be found afterwards,
        // even if the text has moved on by the time of the check.
        val states = statusHistory(status)
        assertTrue(peer.command(JSONObject().put("action", "STOP_TAKE").put("takeId", "take-7")).getBoolean("ok"))
        assertTrue(status.text.toString(), Phone.run(8_000) { "SAVED LOCALLY" in states })
        // single() requires exactly one timing file, and that file must carry the clipId of the
        // assignment and the peer as the preparing owner.
        val timing = JSONObject(File(app.filesDir, "PhoneCamTakeTiming").listFiles()!!.single().readText())
        assertEquals(assignment.getString("clipId"), timing.getString("clipId")); assertEquals(peer.id, timing.getString("preparedOwner"))
    }
}
