/*
 * Handles each completed capture of the engine's repeating requests and drops results whose
 * session or settings generation is stale. It drives the engine's state: marking it ready,
 * completing a preparing warm take, detecting the first video-record capture to start recording,
 * and resolving pending tap-focus and remote completions. It also copies exposure, timestamp and
 * AF state into the engine. When no Kelvin white balance is set, it stores the automatic color
 * transform and gains. All shared state lives on owner.
 */
package com.gardebex.phonecam

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

class CameraEngineColorCallback internal constructor(private val owner: CameraEngine) : CameraCaptureSession.CaptureCallback() {

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        // Requests without a CaptureTag are ignored.
        val tag = request.tag as? CameraEngine.CaptureTag ?: return
        if (session !== owner.session || tag.settings != owner.requestGeneration) return
        // wasReady is read before ready is set, so "CAMERA READY" is reported only on the
        // not-ready to ready transition while idle and not recording.
        val wasReady = owner.ready
        owner.ready = true
        // The first completed capture of the current generation marks a
        // preparing warm take as ready.
        if (
            owner.warm.phase == WarmTake.Phase.PREPARING &&
            owner.warm.markReady(owner.warm.generation)
        ) {
            owner.activeRecorder?.timing?.put(
                "firstPreparedCaptureMonoMs",
                SystemClock.elapsedRealtimeNanos() / 1_000_000.0
            )
            owner.finishPrepare(true, "")
        }
        // The intent is read only after commit, so a record-intent capture before that never sets
        // recording.
        val intent = if (owner.warm.phase == WarmTake.Phase.COMMITTED) {
            request.get(CaptureRequest.CONTROL_CAPTURE_INTENT)
        } else null
        if (intent == CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD && !owner.recording) {
            owner.recording = true
            owner.activeRecorder?.timing?.put(
                "firstRecordCaptureFrameNumber",
                result.frameNumber
            )
            owner.onState("● REC  " + owner.warm.take)
        } else if (!wasReady && owner.warm.phase == WarmTake.Phase.IDLE && !owner.recording) {
            owner.onState("CAMERA READY")
        }
        // Missing result keys fall back to zero.
        owner.measuredIso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
        owner.measuredShutterNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L
        owner.sensorTimestampNs = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L
        owner.actualAfState = result.get(CaptureResult.CONTROL_AF_STATE) ?: 0
        // Only captures from the current focus generation resolve a pending tap focus. A lock
        // state is acted on only after a capture carrying AF_TRIGGER_START has completed, so
        // earlier lock states are ignored.
        if (tag.focus == owner.focusGeneration &&
            owner.focusCompletion != null) {
            val trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER)
            if (trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                owner.focusTriggered = true
            }
            if (
                owner.focusTriggered &&
                owner.actualAfState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
            ) {
                owner.finishTapFocus(true, "")
            } else if (
                owner.focusTriggered &&
                owner.actualAfState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
            ) {
                owner.finishTapFocus(false, "Autofocus did not converge")
            }
        }
        if (owner.recording) {
            val recordingRepeat =
                request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) ==
                    CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD
            // Each record-intent capture while recording passes its sensor timestamp, labelled as
            // elapsedRealtimeNanos when the timestamp source is realtime.
            if (recordingRepeat) owner.activeRecorder?.firstSensorTimestamp(
                owner.sensorTimestampNs,
                if (owner.characteristics().get(
                        CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE
                    ) == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
                )
                    "elapsedRealtimeNanos" else "camera sensor unknown"
            )
        }
        // The completion is cleared before it is invoked, so it runs at most once.
        owner.remoteCompletion?.let { completion ->
            owner.remoteCompletion = null
            completion(true, "", owner.remoteState())
        }
        // Automatic color values are captured only while white balance is automatic.
        if (owner.wbKelvin == null) {
            result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)?.let {
                owner.autoColorTransform = it
            }
            result.get(CaptureResult.COLOR_CORRECTION_GAINS)?.let {
                owner.autoColorGains = it
            }
        }
    }
}
