// The README's start: runs MainActivity under Robolectric with the phone stand-ins, prints the
// status line as it changes, clicks the buttons that phonecam.actions names at their times, and
// writes a screenshot at the end. stubs/start runs it inside a private network namespace.
package com.gardebex.phonecam.stubs

import android.content.Context
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartPhone {
    @Test
    fun run() {
        val name = System.getProperty("phonecam.name", "one")
        val seconds = System.getProperty("phonecam.seconds", "20").toLong()
        // "5:Record all;12:Stop all" clicks the button described so at 5 s and at 12 s.
        val actions = System.getProperty("phonecam.actions", "").split(';').filter { ':' in it }
            .map { it.substringBefore(':').trim().toDouble() to it.substringAfter(':').trim() }.sortedBy { it.first }.toMutableList()
        RuntimeEnvironment.getApplication().getSharedPreferences("phonecam", Context.MODE_PRIVATE).edit().putString("name", name).commit()
        val controller = Phone.launch()
        val root = controller.get().window.decorView
        val started = System.nanoTime()
        var shown = ""
        while (System.nanoTime() - started < seconds * 1_000_000_000L) {
            Phone.run(20)
            val elapsed = (System.nanoTime() - started) / 1e9
            while (actions.isNotEmpty() && actions.first().first <= elapsed) {
                val (_, description) = actions.removeAt(0)
                val button = Phone.find(root, description)
                println("[%s %6.2f s] click %s%s".format(name, elapsed, description, if (button == null) ": no such button" else ""))
                button?.performClick()
            }
            val status = (root.findViewWithTag<TextView>("status")?.text ?: "").toString().replace('\n', '|')
            if (status != shown) { shown = status; println("[%s %6.2f s wall %d] %s".format(name, elapsed, System.currentTimeMillis(), status)) }
        }
        val file = File("target/phonecam-$name.png").absoluteFile
        Phone.screenshot(root, file)
        println("[$name] screenshot: $file")
        Phone.close(controller)
    }
}
