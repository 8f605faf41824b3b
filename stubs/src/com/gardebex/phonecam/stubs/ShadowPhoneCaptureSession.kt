// Stand-in for the camera's capture session: every repeating request is answered with a capture
// result about every 33 ms on the request's handler, and each single capture with one result.
package com.gardebex.phonecam.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowPhoneCaptureSession {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    @Volatile private var repeating: Runnable? = null
    @Volatile private var closed = false
    private var sequence = 0

    @Implementation
    protected fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        check(!closed) { "Session closed" }
        val target = handler ?: Handler(Looper.myLooper()!!)
        val loop = object : Runnable {
            override fun run() {
                if (repeating !== this || closed) return
                complete(request, callback)
                // Results come every 33 ms whatever frame rate the request asks for.
                target.postDelayed(this, 33)
            }
        }
        repeating = loop
        target.post(loop)
        return ++sequence
    }

    @Implementation
    protected fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        check(!closed) { "Session closed" }
        (handler ?: Handler(Looper.myLooper()!!)).post { if (!closed) complete(request, callback) }
        return ++sequence
    }

    @Implementation protected fun stopRepeating() { repeating = null }

    /**
     * Captures that capture() has already posted still complete after this, where a real session
     * drops pending captures.
     */
    @Implementation protected fun abortCaptures() { repeating = null }

    @Implementation protected fun getDevice(): CameraDevice = ReflectionHelpers.getField(session, "mDeviceImpl")

    @Implementation
    protected fun close() {
        if (closed) return
        // onClosed is called at once here, while a real session reports it only after its pending
        // captures finish.
        closed = true; repeating = null
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback")?.onClosed(session)
    }

    private fun complete(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?) {
        val number = ++CameraState.frameNumber
        val timestamp = SystemClock.elapsedRealtimeNanos()
        request.targets.forEach { Frames.render(it, number, timestamp) }
        val manual = request.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.SENSOR_SENSITIVITY, if (manual) request.get(CaptureRequest.SENSOR_SENSITIVITY) ?: 400 else 400)
            .set(CaptureResult.SENSOR_EXPOSURE_TIME, if (manual) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: 16_666_666L else 16_666_666L)
            .set(CaptureResult.COLOR_CORRECTION_GAINS, request.get(CaptureRequest.COLOR_CORRECTION_GAINS) ?: RggbChannelVector(2.0f, 1.0f, 1.0f, 1.6f))
            .set(CaptureResult.COLOR_CORRECTION_TRANSFORM, request.get(CaptureRequest.COLOR_CORRECTION_TRANSFORM) ?: ColorSpaceTransform(intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1)))
            .set(CaptureResult.CONTROL_AF_STATE, CameraState.autofocus(request))
            .build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mFrameNumber", number)
        // onCaptureStarted is never called, unlike a real session, which reports it before each
        // completed capture.
        callback?.onCaptureCompleted(session, request, result)
    }
}
