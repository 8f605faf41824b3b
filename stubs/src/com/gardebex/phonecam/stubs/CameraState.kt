// Stand-in for the camera's own 3A state: autofocus that scans after a START trigger, then locks.
package com.gardebex.phonecam.stubs

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult

object CameraState {
    @Volatile private var scanFrames = 0
    @Volatile private var locked = false
    @Volatile var frameNumber = 0L

    fun reset() { scanFrames = 0; locked = false; frameNumber = 0 }

    /** The AF state of the result to the request [request]. */
    @Synchronized fun autofocus(request: CaptureRequest): Int {
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> { scanFrames = 4; locked = false }
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> { scanFrames = 0; locked = false }
        }
        val mode = request.get(CaptureRequest.CONTROL_AF_MODE)
        if (scanFrames > 0) { scanFrames--; if (scanFrames == 0) locked = true; return CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN }
        return when {
            locked -> CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO || mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
            else -> CaptureResult.CONTROL_AF_STATE_INACTIVE
        }
    }
}
