// Stand-in for the phone's running system under Robolectric: launches MainActivity as the
// launcher does, answers its permission request as a user would, moves SystemClock with real time
// and idles the main looper continuously while the app runs. Tests and the start use it alike.
package com.gardebex.phonecam.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.gardebex.phonecam.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

object Phone {
    private var last = System.nanoTime()
    private val launched = ArrayList<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> {
        last = System.nanoTime()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        shadowOf(controller.get()).lastRequestedPermission?.let { request ->
            shadowOf(controller.get().application).grantPermissions(*request.requestedPermissions)
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        return controller
    }

    /** Closes the app as the system does when it goes: its camera, sockets and threads end. */
    fun close(controller: ActivityController<MainActivity>) {
        if (launched.remove(controller)) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun closeAll() = launched.toList().forEach(::close)

    /** Lets the app run for up to [ms] of real time, or until [until] holds; returns [until]. */
    fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            tick()
            if (until()) return true
            Thread.sleep(5)
        }
        return until()
    }

    fun tick() {
        val now = System.nanoTime()
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
        last = now
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view whose content description starts with [description]. */
    fun find(root: View, description: String): View? {
        val found = ArrayList<View>()
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.firstOrNull { it.contentDescription?.startsWith(description) == true && it.isShown }
    }

    /** [root] and every view below it. */
    fun views(root: View): List<View> = listOf(root) + ((root as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
