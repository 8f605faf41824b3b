/*
 * Drives the launched camera screen under Robolectric: each test waits for the ready status line,
 * then checks mode switching, preview gestures, the controls panel and the overlays. Results are
 * read from both the visible views and the state that the camera engine reports. Private fields
 * such as engine, texture and the overlay views are reached by reflection. Phone.run advances the
 * app until a condition holds or its time runs out, so most assertions poll instead of reading
 * once, and close shuts every launched app after each test.
 */
package com.gardebex.phonecam

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.gardebex.phonecam.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own launched app, status
     * view (found by its tag) and engine.
     */
    private val app = Phone.launch().get()
    private val root = app.window.decorView
    private val status = root.findViewWithTag<TextView>("status")
    private val engine: CameraEngine = ReflectionHelpers.getField(app, "engine")

    @After fun close() = Phone.closeAll()

    /**
     * The displayed status text is the failure message, so a timeout shows what the screen
     * actually said after up to 10 seconds.
     */
    private fun ready() = assertTrue(status.text.toString(), Phone.run(10_000) { status.text.startsWith("CAMERA READY") })

    /**
     * Pointer ids follow array order (0, 1, …), so a pointer index shifted into
     * ACTION_POINTER_DOWN or ACTION_POINTER_UP names the second finger. Events that pass the same
     * down time belong to one gesture; the default of now starts a new one.
     */
    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>, down: Long = SystemClock.uptimeMillis()) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun startShowsPreviewStatusAndModeButtons() {
        ready()
        // The status line names the phone's Wi-Fi address on the test link.
        assertTrue(status.text.contains("WI-FI 10.77.9."))
        assertTrue(Phone.find(root, "Record local take")!!.isShown)
        // The mode button cycles: the first click gives DIRECTOR, the second gives BOTH.
        Phone.find(root, "Camera / Director / Both")!!.performClick()
        assertTrue(status.text.contains("DIRECTOR"))
        val selectedOnly = Phone.find(root, "Record selected camera")!!
        // With no cameras announced, Director mode disables both record-remote buttons, and the
        // content description marks the selected one as unavailable.
        assertEquals("Record selected camera (unavailable)", selectedOnly.contentDescription)
        assertFalse(selectedOnly.isEnabled)
        assertFalse(Phone.find(root, "Record all cameras")!!.isEnabled)
        Phone.find(root, "Camera / Director / Both")!!.performClick()
        assertTrue(status.text.contains("BOTH"))
        // In Both mode the local camera counts as a camera, so Record all is enabled even with no
        // remote camera.
        assertTrue("Both mode records the local camera", Phone.find(root, "Record all cameras")!!.isEnabled)
    }

    @Test
    fun tapLongPressAndPinchOnPreview() {
        ready()
        // Touches go to the texture's parent, the view that handles the gestures.
        val preview = ReflectionHelpers.getField<View>(app, "texture").parent as View
        val (x, y) = preview.width / 2f to preview.height / 2f
        val start = SystemClock.uptimeMillis()
        // A down and an up sharing one down time form a quick tap, which must switch focus back to
        // continuous.
        touch(preview, MotionEvent.ACTION_DOWN, x to y, down = start); touch(preview, MotionEvent.ACTION_UP, x to y, down = start)
        assertTrue(status.text.toString(), Phone.run(6_000) { status.text.contains("FOCUS CONTINUOUS") })
        val pressed = SystemClock.uptimeMillis()
        // The finger stays down until the status shows FOCUS LOCKED, so this is a long press; the
        // engine then reports focusLocked.
        touch(preview, MotionEvent.ACTION_DOWN, x to y, down = pressed)
        assertTrue(status.text.toString(), Phone.run(6_000) { status.text.contains("FOCUS LOCKED") })
        touch(preview, MotionEvent.ACTION_UP, x to y, down = pressed)
        assertTrue(engine.remoteState().getBoolean("focusLocked"))
        val pinch = SystemClock.uptimeMillis()
        touch(preview, MotionEvent.ACTION_DOWN, x to y, down = pinch)
        // The second finger lands 100 px right of the first. The move puts the fingers 300 px
        // apart, a threefold spread, and the test expects zoom 3.0.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y, x + 100 to y, down = pinch)
        touch(preview, MotionEvent.ACTION_MOVE, x - 100 to y, x + 200 to y, down = pinch)
        touch(preview, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100 to y, x + 200 to y, down = pinch)
        assertEquals(3.0, engine.remoteState().getDouble("zoom"), 0.01)
        // The pinch starts with a single-finger down and ends with a pointer up, which must not be
        // read as a tap.
        assertFalse("a pinch is no tap", status.text.contains("FOCUS CONTINUOUS"))
    }

    @Test
    fun controlsPanelSetsManualFocusKelvinAndAspect() {
        ready()
        Phone.find(root, "Open camera controls")!!.performClick()
        // The focus label's text finds exactly one view. Its parent is the panel, whose children
        // are read in order: focus label, focus bar, kelvin label, kelvin bar.
        val sliders = ArrayList<View>().also { root.findViewsWithText(it, "FOCUS  AUTO", View.FIND_VIEWS_WITH_TEXT) }
        val panel = sliders.single().parent as android.view.ViewGroup
        val focus = panel.getChildAt(1) as SeekBar; val kelvin = panel.getChildAt(3) as SeekBar
        // Calling the listener with fromUser = true acts like a drag. Focus progress 50 shows 50%
        // near and position 0.5; kelvin progress 1000 shows 3500 K.
        shadowOf(focus).onSeekBarChangeListener.onProgressChanged(focus, 50, true)
        shadowOf(kelvin).onSeekBarChangeListener.onProgressChanged(kelvin, 1000, true)
        assertEquals("FOCUS  50% near", (panel.getChildAt(0) as TextView).text)
        assertEquals("KELVIN  3500 K", (panel.getChildAt(2) as TextView).text)
        val state = engine.remoteState()
        assertTrue(state.getBoolean("manualFocus")); assertEquals(0.5, state.getDouble("focusPosition"), 0.001)
        assertEquals(3500, state.getInt("whiteBalanceKelvin"))
        // After manual changes the status must settle back to CAMERA READY.
        assertTrue(status.text.toString(), Phone.run(6_000) { status.text.startsWith("CAMERA READY") })
        // The aspect change applies asynchronously, so the new value is polled for.
        engine.setAspect("4:3")
        assertTrue(Phone.run(3_000) { engine.remoteState().getString("aspect") == "4:3" })
    }

    @Test
    fun overlaysFollowFramesSoundAndGravity() {
        ready()
        // Each click turns one overlay on; clicking Zebra again at the end turns it off.
        listOf("Zebra", "Waveform", "Audio meter", "Horizon").forEach { Phone.find(root, it)!!.performClick() }
        val zebra = ReflectionHelpers.getField<ZebraView>(app, "zebra")
        val meter = ReflectionHelpers.getField<StereoMeterView>(app, "meter")
        // The zebra's private hot array marks flagged cells; the bright patch in the frames must
        // set at least one.
        assertTrue("the white patch lights the zebra", Phone.run(4_000) { ReflectionHelpers.getField<BooleanArray>(zebra, "hot").any { it } })
        // The meter must show a stereo signal louder than -30 dB on the left channel.
        assertTrue(Phone.run(4_000) { meter.leftDb > -30f && meter.channels == 2 })
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A gravity vector of (1, 9.75, 0) gives atan2(1, 9.75) ≈ 5.86 degrees, the expected
        // horizon tilt.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)!!).setValues(floatArrayOf(1f, 9.75f, 0f)).build())
        assertEquals(5.86f, ReflectionHelpers.getField<HorizonView>(app, "horizon").degrees, 0.05f)
        Phone.find(root, "Zebra")!!.performClick()
        assertFalse(zebra.visibleOverlay)
    }
}
