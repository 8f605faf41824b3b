/*
 * Turns single taps and long presses on the preview into focus requests, passing true only for
 * long presses. Gestures flagged as moved or multi-pointer are ignored.
 */
package com.gardebex.phonecam

import android.view.GestureDetector
import android.view.MotionEvent

import kotlin.jvm.internal.Ref

internal class FocusGestureListener(private val multiplePointers: Ref.BooleanRef, private val moved: Ref.BooleanRef, private val activity: MainActivity): GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true here lets the detector go on to report taps and long presses.
     */
    override fun onDown(e: MotionEvent) = true
    override fun onSingleTapUp(e: MotionEvent): Boolean { if (!multiplePointers.element && !moved.element) activity.focusPreview(e.x, e.y, false); return true }
    override fun onLongPress(e: MotionEvent) { if (!multiplePointers.element && !moved.element) activity.focusPreview(e.x, e.y, true) }
}
