/*
 * Session-state callback for one warm-take preparation. It discards the session if stop was
 * requested or if the recorder, warm generation or camera epoch has changed. Otherwise it stores
 * the session and builds a record request that targets both the preview and encoder surfaces. It
 * then repeats a preview-only request through the color callback, which later marks readiness.
 * Request-building and configuration failures are reported through failPreparation with this
 * token.
 */
package com.gardebex.phonecam

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.SystemClock
import android.util.Size
import android.view.Surface

/** Configures the prepared recording session for a warm take. */
class CameraEngineSessionCallback internal constructor(
    private val owner: CameraEngine,
    private val recorder: CodecRecorder,
    private val token: Int,
    private val epoch: Int,
    private val device: CameraDevice,
    private val surface: Surface,
    private val size: Size
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(value: CameraCaptureSession) {
        // A stale session is closed without calling failPreparation.
        if (
            owner.stopRequested ||
            owner.activeRecorder !== recorder ||
            token != owner.warm.generation ||
            !owner.sessionEpoch.current(epoch, device, owner.camera)
        ) {
            value.close()
            return
        }
        owner.session = value
        try {
            recorder.timing.put(
                "preparedSessionConfiguredMonoMs",
                SystemClock.elapsedRealtimeNanos() / 1_000_000.0
            )
            val record = device.createCaptureRequest(
                CameraDevice.TEMPLATE_RECORD
            ).apply {
                addTarget(surface)
                addTarget(recorder.surface)
                owner.applyControls(this)
            }
            // The record request is stored but not submitted, so until it is used only the preview
            // repeats and the encoder surface gets no frames.
            owner.preparedRecordRequest = record.build()
            val preview = device.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW
            ).apply {
                addTarget(surface)
                owner.applyControls(this)
            }
            value.setRepeatingRequest(
                preview.build(),
                owner.colorCallback,
                owner.handler
            )
            // Readiness is marked by the color callback once a capture of
            // this session completes.
        } catch (e: Exception) {
            owner.failPreparation(
                token,
                "Prepared preview request failed: ${e.message}"
            )
        }
    }

    override fun onConfigureFailed(value: CameraCaptureSession) {
        value.close()
        // The message includes both the requested size and the engine's current preview size.
        owner.failPreparation(
            token,
            "Recording surfaces unavailable size=$size preview=${owner.previewSize}"
        )
    }
}
