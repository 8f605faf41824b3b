package com.gardebex.phonecam

import android.widget.TextView
import com.gardebex.phonecam.stubs.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    @Test
    fun startShowsCameraReady() {
        val app = Phone.launch().get()
        val status = app.window.decorView.findViewWithTag<TextView>("status")
        assertTrue(status.text.toString(), Phone.run(10_000) { status.text.startsWith("CAMERA READY") })
    }
}
