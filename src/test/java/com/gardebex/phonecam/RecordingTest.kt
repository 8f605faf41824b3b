package com.gardebex.phonecam

import android.provider.MediaStore
import android.widget.TextView
import com.gardebex.phonecam.stubs.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Test
    fun recordLocalSavesFinishedClip() {
        val app = Phone.launch().get()
        val root = app.window.decorView
        val status = root.findViewWithTag<TextView>("status")
        val seen = LinkedHashSet<String>()
        assertTrue(Phone.run(10_000) { status.text.startsWith("CAMERA READY") })
        Phone.find(root, "Record local")!!.performClick()
        assertTrue(status.text.toString(), Phone.run(8_000) { seen += status.text.lines().first(); status.text.startsWith("● REC") })
        Phone.run(1_500)
        Phone.find(root, "Stop local")!!.performClick()
        assertTrue(status.text.toString(), Phone.run(8_000) { seen += status.text.lines().first(); status.text.startsWith("SAVED LOCALLY") })
        println(seen)
    }
}
