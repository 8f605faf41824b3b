/*
 * Exercises the projects screen through its visible widgets. Names are typed into the Project name
 * field and a labelled button is pressed, and the project rows are read back as text. One test
 * checks create, rename and select, rejection of a blank name, and that the list survives closing
 * and relaunching the app. The other writes an unparseable catalog file before launch and checks
 * that the screen reports it and leaves the file as it was.
 */
package com.gardebex.phonecam

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gardebex.phonecam.stubs.Phone
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    @After fun close() = Phone.closeAll()

    /** Opens the projects screen of a newly started app; returns its root view. */
    private fun open(): View = Phone.launch().get().window.decorView.also { Phone.find(it, "Projects")!!.performClick() }

    /**
     * Finds views whose text contains value, keeping only those on screen.
     */
    private fun text(root: View, value: String) = ArrayList<View>().also { root.findViewsWithText(it, value, View.FIND_VIEWS_WITH_TEXT) }.filter { it.isShown }

    private fun act(root: View, name: String, button: String) {
        Phone.views(root).filterIsInstance<EditText>().first { it.hint == "Project name" }.setText(name)
        text(root, button).single().performClick()
    }

    /**
     * Rows are the texts containing "· rev". ● marks the selected project and ○ the others, e.g.
     * "● Other  · rev 1".
     */
    private fun rows(root: View) = text(root, "· rev").map { (it as TextView).text.toString() }

    @Test
    fun createRenameSelectSurviveRestartAndBadNamesChangeNothing() {
        var root = open()
        act(root, "Interview", "CREATE")
        act(root, "Interview B", "RENAME")
        act(root, "Other", "CREATE")
        // The rename raises Interview to rev 2, and the newest project is selected.
        assertEquals(listOf("○ Interview B  · rev 2", "● Other  · rev 1"), rows(root))
        text(root, "Interview B").single().performClick()
        // A blank name shows the length error and changes neither the rows nor the selection.
        act(root, "   ", "CREATE")
        assertTrue(text(root, "Project name must be 1–128 characters").isNotEmpty())
        assertEquals(listOf("● Interview B  · rev 2", "○ Other  · rev 1"), rows(root))
        Phone.find(root, "Close projects")!!.performClick()
        assertTrue(rows(root).isEmpty())
        // Closing every app and launching again means the rows must come from storage.
        Phone.closeAll()
        root = open()
        assertEquals(listOf("● Interview B  · rev 2", "○ Other  · rev 1"), rows(root))
    }

    @Test
    fun unreadableCatalogIsShownAndNotOverwritten() {
        // The file is written before launch, so the app starts with an unreadable catalog.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "phonecam-projects-v1.json").apply { writeText("{broken") }
        val root = open()
        assertTrue(text(root, "Project catalog unavailable").isNotEmpty())
        act(root, "Interview", "CREATE")
        assertTrue(text(root, "Project catalog unavailable").isNotEmpty())
        assertEquals("{broken", file.readText())
    }
}
