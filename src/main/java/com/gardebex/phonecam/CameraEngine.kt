/*
 * Runs one back-facing (or first listed) Camera2 device for a preview shown in a TextureView and
 * for recording into a CodecRecorder. Recording is a warm take: prepare() builds the recorder and
 * a two-output session, and schedulePreparedStart() later swaps in a prebuilt recording request at
 * a monotonic time. Camera, session and recorder work is posted to one worker handler, and the
 * capture callbacks run on that same handler. applyControls turns the public settings fields into
 * request keys and tags every request with CaptureTag(requestGeneration, focusGeneration). Result
 * callbacks use that tag to complete only the latest applyRemote or focusPoint call. open() must
 * run before preparing or starting, and close() ends the engine for good.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * texture is both the preview target and the source of display rotation. onState receives
 * user-facing status text such as "FINALIZING", "SAVED LOCALLY" or failure messages, and is called
 * on the worker thread.
 */
class CameraEngine(
    private val context: Context,
    private val texture: TextureView,
    internal val onState: (String) -> Unit,
) {
    /**
     * A minFocus of 0 means the lens reports no focus range, and manual focus is then refused. A
     * null iso or shutterNs range leaves manual values unclamped on that side. wbModes falls back
     * to AUTO alone when the device lists no modes.
     */
    data class Limits(val iso: Range<Int>?, val shutterNs: Range<Long>?, val minFocus: Float, val manualSensor: Boolean, val manualColor: Boolean, val wbModes: IntArray)
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Stays null until the open task picks a camera. Most queries fall back to chooseId(), so they
     * also work before open().
     */
    private var cameraId: String? = null
    internal var camera: CameraDevice? = null
    internal var session: CameraCaptureSession? = null
    /**
     * Set in prepare() before the record session exists. It is cleared by the recorder's
     * completion, failPreparation, or a stop() that cancels a warm take.
     */
    internal var activeRecorder: CodecRecorder? = null
    /**
     * Started at construction. It is quit only by close(), or by the open path when it finds the
     * gate already closed.
     */
    internal val worker = HandlerThread("PhoneCamCamera").apply { start() }
    internal val handler = Handler(worker.looper)
    internal val openGate = CameraOpenGate()
    /**
     * Flips to true once in close(). From then on, onSurfaceTextureDestroyed lets the view release
     * the SurfaceTexture.
     */
    private val closeRequested = AtomicBoolean(false)
    private val audio = AudioInput()
    internal val warm = WarmTake()
    /**
     * next() is called before every session replacement. A session callback compares its captured
     * epoch and device through current() and closes sessions that belong to an older epoch.
     */
    internal val sessionEpoch = SessionEpoch()
    /**
     * Built while preparing and consumed by the scheduled start. It is nulled wherever the
     * prepared recorder is dropped, so a later start fails instead of reusing it.
     */
    internal var preparedRecordRequest: CaptureRequest? = null
    /**
     * Holds completions waiting on the same PREPARING take. finishPrepare drains them together.
     */
    private val prepareCallbacks = mutableListOf<(Boolean, String) -> Unit>()
    /**
     * Clamped to 1..maxZoom() wherever it is used, so values out of range are kept but never sent.
     */
    var zoom = 1f
    /**
     * Written on the worker and read on the UI thread by updateTransform. The 1280×720 default
     * survives when no preview size matches the aspect.
     */
    @Volatile internal var previewSize: Size = Size(1280, 720)
    /**
     * scheduleStart, stop and close each increment it. A delayed local start runs only if its
     * number is still the current one.
     */
    private val scheduledGeneration = AtomicInteger(0)
    @Volatile
    var ready = false
        internal set
    internal var recording = false
    /**
     * Makes stop() run once per take. prepare() resets it to false for the next take.
     */
    internal var stopRequested = false
    /**
     * Incremented once per accepted applyRemote call. Results tagged with an older value cannot
     * complete the pending request.
     */
    internal var requestGeneration = 0
    /**
     * Incremented by cancelTapFocus. A focus result from an earlier tap carries an older value and
     * is ignored.
     */
    internal var focusGeneration = 0
    /**
     * At most one settings request is pending. While it is non-null, applyRemote and focusPoint
     * reject new work.
     */
    internal var remoteCompletion: ((Boolean, String, JSONObject) -> Unit)? = null
    @Volatile private var focusStatus = "AUTO"
    @Volatile internal var actualAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE
    /**
     * The latest reported values from capture results. They seed manual ISO and shutter when
     * manual exposure is turned on without explicit values.
     */
    @Volatile internal var measuredIso = 0
    @Volatile internal var measuredShutterNs = 0L
    @Volatile internal var sensorTimestampNs = 0L
    internal var focusCompletion: ((Boolean, String, JSONObject) -> Unit)? = null
    /**
     * tapActive and focusLocked both force AF mode AUTO in applyControls. focusRegion adds AF
     * (and, in auto exposure, AE) metering regions until cancelTapFocus clears it.
     */
    private var tapActive = false
    internal var focusTriggered = false
    private var focusLockRequested = false
    private var focusLocked = false
    private var focusRegion: Rect? = null
    /**
     * Created lazily from the view's SurfaceTexture and reused across sessions. close() releases
     * it.
     */
    @Volatile private var previewSurface: Surface? = null
    /**
     * Passed as metadata to prepare() and as timing to schedulePreparedStart() for local starts,
     * so both phases copy it into the recorder's timing.
     */
    var takeTiming = JSONObject()
    /**
     * Only "4K" and "720p" pick other widths; every other value records at width 1920.
     */
    var recordQuality = "1080p"
    var recordAspect = "16:9"
        private set
    /**
     * Insertion order fixes the order supportedAspects reports and the fallback chosen by
     * normalizeRecordingSettings. With the 0.025 tolerance, 1920×1080 (1.778) matches 16:9 but not
     * 17:9 (1.889).
     */
    private val aspectRatios = linkedMapOf("16:9" to 16.0/9.0, "4:3" to 4.0/3.0, "3:2" to 3.0/2.0, "17:9" to 17.0/9.0, "1:1" to 1.0, "2.39:1" to 2.39)
    var videoCodec = "H.264"
    var videoQuality = "HIGH"
    var audioEnabled = true
    var audioCodec = "AAC-LC"
    var audioBitrate = 160_000
    /**
     * Manual exposure needs both manualIso and manualShutterNs; with either null, applyControls
     * uses AE_MODE_ON.
     */
    var manualIso: Int? = null
    var manualShutterNs: Long? = null
    /**
     * Stored in diopters as sent to LENS_FOCUS_DISTANCE, where 0 is infinity and minFocus is the
     * nearest distance.
     */
    var manualFocus: Float? = null
    /**
     * Holds a wbModes key, or "KELVIN" when applyRemote enables Kelvin. Any name missing from
     * wbModes is sent as AUTO.
     */
    var wb = "AUTO"
    private val wbModes = linkedMapOf("AUTO" to CameraMetadata.CONTROL_AWB_MODE_AUTO, "DAYLIGHT" to CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, "CLOUDY" to CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, "TUNGSTEN" to CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, "FLUORESCENT" to CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, "WARM_FLUORESCENT" to CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, "TWILIGHT" to CameraMetadata.CONTROL_AWB_MODE_TWILIGHT, "SHADE" to CameraMetadata.CONTROL_AWB_MODE_SHADE)
    /**
     * Takes effect only with manual post-processing support and after auto colour gains and
     * transform have been captured. Otherwise the preset in wb is used.
     */
    var wbKelvin: Int? = null
    internal var autoColorGains: RggbChannelVector? = null
    internal var autoColorTransform: ColorSpaceTransform? = null
    var torch = false
    /**
     * Converted to whole compensation steps in applyControls.
     */
    var exposureBiasEV = 0f
    val audioChannels: Int get() = audio.channels
    val leftDb: Float get() = audio.leftDb
    val rightDb: Float get() = audio.rightDb
    /**
     * Queries the codec list on every call. An HEVC encoder of any kind is enough.
     */
    fun supportsHevc(): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec -> codec.isEncoder && codec.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, true) } }
    /**
     * True only when an AAC encoder lists the HE profile among its profile levels.
     */
    fun supportsHeAac(): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec -> codec.isEncoder && codec.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_AUDIO_AAC, true) && codec.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).profileLevels.any { it.profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE } } }
    /**
     * Reads characteristics of the open camera, or of the one chooseId() would pick. Returns null
     * only when the device has no camera.
     */
    fun limits(): Limits? {
        val id = cameraId ?: chooseId() ?: return null
        val c = manager.getCameraCharacteristics(id)
        return Limits(
            c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE),
            c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE),
            c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f,
            c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true,
            c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) == true,
            c.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO),
        )
    }
    /**
     * Takes the first back-facing camera, then any camera, and returns null when the list is
     * empty.
     */
    private fun chooseId(): String? =
        manager.cameraIdList.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }
            ?: manager.cameraIdList.firstOrNull()
    /**
     * Lists at most 8 distinct recordable sizes for the current codec and aspect, formatted as
     * "W×H". The list is empty when there is no camera.
     */
    fun capabilities(id: String, name: String): Protocol.Capability {
        return Protocol.Capability(id, name, recordableSizes(cameraId ?: chooseId() ?: return Protocol.Capability(id, name, emptyList()), videoCodec).filter { matchesAspect(it, recordAspect) }.map { "${it.width}×${it.height}" }.distinct().take(8))
    }
    /**
     * An unknown aspect key is compared as 16:9.
     */
    private fun matchesAspect(size: Size, aspect: String): Boolean = abs(size.width.toDouble()/size.height - (aspectRatios[aspect] ?: 16.0/9.0)) < 0.025
    /**
     * An aspect is offered only when both a recordable size and a preview size match it, so the
     * preview can always show the recording's framing. Returns "16:9" when nothing qualifies.
     */
    fun supportedAspects(): List<String> {
        val id = cameraId ?: chooseId() ?: return listOf("16:9")
        val map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return listOf("16:9")
        val recording = recordableSizes(id, videoCodec)
        val preview = map.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
        return aspectRatios.keys.filter { aspect -> recording.any { matchesAspect(it, aspect) } && preview.any { matchesAspect(it, aspect) } }.ifEmpty { listOf("16:9") }
    }
    fun setAspect(value: String) {
        // Refused while recording or during any warm-take phase, because the record session is
        // built for one size.
        if (recording || warm.phase != WarmTake.Phase.IDLE || value !in supportedAspects() || value == recordAspect) return
        recordAspect = value
        val id = cameraId ?: chooseId() ?: return
        // The preview size is chosen before the session is rebuilt, so the new session uses
        // buffers of the new ratio.
        selectPreviewSize(id)
        if (!recording) handler.post { preview() }
        texture.post { updateTransform() }
    }
    /**
     * Prefers the largest matching size up to 1280 wide, then the matching size closest to 1280
     * wide, and otherwise keeps the current size. With 16:9, given 1280×720 and 960×540, it picks
     * 1280×720. Given only 1920×1080 and 3840×2160, it picks 1920×1080.
     */
    private fun selectPreviewSize(id: String) {
        val map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
        previewSize = sizes.filter { matchesAspect(it, recordAspect) && it.width <= 1280 }.maxByOrNull { it.width * it.height }
            ?: sizes.filter { matchesAspect(it, recordAspect) }.minByOrNull { abs(it.width - 1280) }
            ?: previewSize
    }
    fun open() {
        // Does nothing once close() has run.
        if (openGate.isClosed()) return
        if (!texture.isAvailable) {
            // Until the view has a SurfaceTexture, open() installs a listener that calls open()
            // again when one appears.
            texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = open()
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = updateTransform()
                // Returning false keeps the SurfaceTexture for the camera while the engine is open;
                // once close() has been called the view releases it.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = closeRequested.get()
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            }
            return
        }
        updateTransform()
        handler.post {
            // When begin() gives no token, this task does nothing. The token is later handed to
            // the device callback and to fail().
            val opening = openGate.begin() ?: return@post
            try {
                val id = chooseId() ?: throw IllegalStateException("No camera available")
                PendingRecordingJournal.recover(context)
                cameraId = id
                selectPreviewSize(id)
                audio.start()
                // close() may have run while audio was starting. The worker is then quit instead
                // of opening the device.
                if (openGate.isClosed()) {
                    worker.quitSafely()
                    return@post
                }
                manager.openCamera(id, CameraEngineDeviceCallback(this, opening), handler)
            } catch (error: Exception) {
                if (openGate.isClosed()) worker.quitSafely()
                // Failure is reported only when fail() accepts this token, so a closed or
                // superseded open stays silent.
                if (openGate.fail(opening, null)) {
                    ready = false
                    Log.e("PhoneCamCamera", "Camera open failed", error)
                    onState("Camera open failed: ${error.message}")
                }
            }
        }
    }
    /**
     * Normalises settings first, so a stale codec, aspect or quality is corrected before the
     * lookup. The size must match the aspect and have exactly the target width, for example
     * 3840×2160 for 4K at 16:9. Otherwise it throws, and prepare reports the message.
     */
    private fun recordingSize(id: String): Size {
        normalizeRecordingSettings()
        val sizes = recordableSizes(id, videoCodec)
        val targetWidth = when (recordQuality) { "4K" -> 3840; "720p" -> 1280; else -> 1920 }
        return sizes.firstOrNull { matchesAspect(it, recordAspect) && it.width == targetWidth }
            ?: throw IllegalStateException("No encoder-compatible $recordQuality/$recordAspect recording size")
    }
    /**
     * Keeps sizes the camera can deliver both to MediaRecorder and to MediaCodec, and that at
     * least one encoder of the chosen MIME type accepts at 30 fps. A capability lookup that throws
     * counts as unsupported. Any codec string other than "H.265" is treated as AVC.
     */
    private fun recordableSizes(id: String, codec: String): List<Size> {
        val map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
        val cameraSizes = (map.getOutputSizes(MediaCodec::class.java) ?: emptyArray()).toSet()
        val mime = if (codec == "H.265") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter {
            it.isEncoder && it.supportedTypes.contains(mime)
        }
        return (map.getOutputSizes(MediaRecorder::class.java) ?: emptyArray()).filter { size ->
            size in cameraSizes && encoders.any { encoder ->
                try { encoder.getCapabilitiesForType(mime).videoCapabilities.areSizeAndRateSupported(size.width, size.height, 30.0) } catch (_: Exception) { false }
            }
        }
    }
    /**
     * The order matters. The codec is fixed first because recordable sizes depend on it, then the
     * aspect because qualities are filtered by it, then the quality. It throws when no resolution
     * remains at all.
     */
    fun normalizeRecordingSettings() {
        val id = cameraId ?: chooseId() ?: return
        if (videoCodec == "H.265" && !supportsHevc()) videoCodec = "H.264"
        val aspects = supportedAspects()
        if (recordAspect !in aspects) recordAspect = aspects.first()
        val qualities = supportedQualities()
        if (recordQuality !in qualities) {
            val previous = recordQuality
            recordQuality = if ("1080p" in qualities) "1080p" else qualities.firstOrNull()
                ?: error("No supported recording resolution")
            Log.w("PhoneCamRecorder", "Normalized unsupported $previous to $recordQuality/$recordAspect for camera $id codec=$videoCodec")
        }
    }
    /**
     * The buffer size is set on every call, so a preview size changed by an aspect switch reaches
     * the next session. The Surface itself is created once and reused.
     */
    private fun getPreviewSurface(): Surface? {
        val texture = texture.surfaceTexture ?: return null
        texture.setDefaultBufferSize(previewSize.width, previewSize.height)
        return previewSurface ?: Surface(texture).also { previewSurface = it }
    }
    internal fun applyControls(request: CaptureRequest.Builder) {
        // Tagged before anything else, so even an early return leaves the request matchable by
        // generation.
        request.setTag(CaptureTag(requestGeneration, focusGeneration))
        val characteristics = manager.getCameraCharacteristics(cameraId ?: chooseId() ?: return)
        request.set(CaptureRequest.FLASH_MODE, if (torch && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        // Crops around the sensor centre. With a 4000×3000 active array at zoom 2, the crop is
        // 2000×1500, giving Rect(1000, 750, 3000, 2250).
        characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { active ->
            val factor = zoom.coerceIn(1f, maxZoom())
            val width = (active.width() / factor).toInt(); val height = (active.height() / factor).toInt()
            request.set(CaptureRequest.SCALER_CROP_REGION, Rect(active.centerX() - width/2, active.centerY() - height/2, active.centerX() + width/2, active.centerY() + height/2))
        }
        val step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 1f
        val exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        // Example: a bias of 1 EV with a 1/3 EV step gives 3 steps, clamped to the reported range.
        // With no range reported, the value is clamped to 0.
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (exposureBiasEV / step).roundToInt().coerceIn(exposureRange?.lower ?: 0, exposureRange?.upper ?: 0))
        val fixedLimits = limits()
        if (fixedLimits?.manualSensor == true && manualIso != null && manualShutterNs != null) {
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            // Each manual value is clamped to the device range. A missing range bound falls back
            // to the value itself, which leaves that side unclamped.
            request.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso!!.coerceIn(fixedLimits.iso?.lower ?: manualIso!!, fixedLimits.iso?.upper ?: manualIso!!))
            request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, manualShutterNs!!.coerceIn(fixedLimits.shutterNs?.lower ?: manualShutterNs!!, fixedLimits.shutterNs?.upper ?: manualShutterNs!!))
        } else {
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        }
        // Manual focus applies only on lenses with a focus range, and the distance is clamped to
        // 0..minFocus diopters.
        if (manualFocus != null && (fixedLimits?.minFocus ?: 0f) > 0f) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            request.set(CaptureRequest.LENS_FOCUS_DISTANCE, manualFocus!!.coerceIn(0f, fixedLimits!!.minFocus))
        } else if (tapActive || focusLocked) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        } else {
            val modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
            request.set(
                CaptureRequest.CONTROL_AF_MODE,
                when {
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO in modes -> CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE in modes -> CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    else -> CaptureRequest.CONTROL_AF_MODE_AUTO
                },
            )
        }
        // Repeating requests always carry IDLE. START and CANCEL are set only on single captures
        // built by the focus methods.
        request.set(
            CaptureRequest.CONTROL_AF_TRIGGER,
            CaptureRequest.CONTROL_AF_TRIGGER_IDLE,
        )
        focusRegion?.let { region ->
            if ((characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0)
                request.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)))
            // AE metering follows the tap only when neither manual exposure value is set.
            if (manualIso == null && manualShutterNs == null &&
                (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0) > 0
            ) request.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)))
        }
        val awbMode = wbModes[wb] ?: CameraMetadata.CONTROL_AWB_MODE_AUTO
        val calibratedWhiteBalance = wbKelvin
        if (calibratedWhiteBalance != null && fixedLimits?.manualColor == true &&
            autoColorGains != null && autoColorTransform != null) {
            // warmth is 0 at 6500 K. At 2500 K it is 0.889, so red gain ×0.689 and blue ×1.578. At
            // 9500 K it is −0.667, so red ×1.233 and blue ×0.567. Gains never drop below 0.5.
            val warmth = ((6500 - calibratedWhiteBalance.coerceIn(2500, 9500)) / 4500f)
                .coerceIn(-1f, 1f)
            request.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
            request.set(
                CaptureRequest.COLOR_CORRECTION_MODE,
                CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX,
            )
            request.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, autoColorTransform)
            request.set(CaptureRequest.COLOR_CORRECTION_GAINS, RggbChannelVector(
                (autoColorGains!!.red * (1f - 0.35f * warmth)).coerceAtLeast(0.5f),
                autoColorGains!!.greenEven,
                autoColorGains!!.greenOdd,
                (autoColorGains!!.blue * (1f + 0.65f * warmth)).coerceAtLeast(0.5f),
            ))
        } else {
            // Falls back to AUTO when the device lacks the preset, which includes the "KELVIN"
            // name.
            request.set(
                CaptureRequest.CONTROL_AWB_MODE,
                if (fixedLimits?.wbModes?.contains(awbMode) == true) awbMode else CameraMetadata.CONTROL_AWB_MODE_AUTO,
            )
        }
    }
    internal fun preview() {
        // Stays false here while the old session is replaced.
        ready = false
        val activeCamera = camera ?: return
        val surface = getPreviewSurface() ?: return
        // The epoch is advanced before the old session closes, so callbacks from the old session
        // or an older preview() are dropped.
        val epoch = sessionEpoch.next()
        session?.close()
        session = null
        try {
            activeCamera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(value: CameraCaptureSession) {
                    // A session configured for an older epoch or a different device is closed
                    // rather than adopted.
                    if (!sessionEpoch.current(epoch, activeCamera, camera)) { value.close(); return }
                    session = value
                    try {
                        val request = activeCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface); applyControls(this) }
                        value.setRepeatingRequest(request.build(), colorCallback, handler)
                    } catch (error: Exception) {
                        ready = false
                        Log.e("PhoneCamRecorder", "Preview repeating request failed", error)
                        onState("Preview failed: ${error.message}")
                    }
                }
                override fun onConfigureFailed(value: CameraCaptureSession) {
                    value.close()
                    if (!sessionEpoch.current(epoch, activeCamera, camera)) return
                    ready = false
                    // A settings request waiting on this rebuild fails at once, instead of waiting
                    // for its timeout.
                    remoteCompletion?.invoke(false, "Preview configuration failed", remoteState())?.also { remoteCompletion = null }
                    onState("Preview failed")
                }
            }, handler)
        } catch (error: Exception) {
            Log.e("PhoneCamRecorder", "Preview session creation failed", error)
            onState("Preview failed: ${error.message}")
        }
    }
    /**
     * Does nothing during a warm take, so the prepared session and request stay intact. When idle
     * it rebuilds the preview. While recording it replaces the repeating request on the existing
     * session and keeps both outputs.
     */
    fun refreshControls() {
        handler.post {
            if (warm.phase in listOf(WarmTake.Phase.PREPARING, WarmTake.Phase.PREPARED, WarmTake.Phase.SCHEDULED)) return@post
            if (!recording) { preview(); return@post }
            val activeCamera = camera ?: return@post
            val surface = getPreviewSurface() ?: return@post
            val recorder = activeRecorder ?: return@post
            val activeSession = session ?: return@post
            try {
                val request = activeCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(surface); addTarget(recorder.surface); applyControls(this)
                }
                activeSession.setRepeatingRequest(request.build(), colorCallback, handler)
            } catch (error: Exception) { onState("Manual control failed: ${error.message}") }
        }
    }
    internal fun finishPrepare(success: Boolean, error: String) {
        // The list is copied and cleared before invoking, so a callback that calls prepare() again
        // queues into a fresh list.
        val callbacks = prepareCallbacks.toList(); prepareCallbacks.clear()
        callbacks.forEach { it(success, error) }
    }
    /**
     * BUSY fails at once, and a DUPLICATE of the same owner and take joins the pending callbacks
     * or succeeds if the take is already past preparing. NEW builds a recorder and a session with
     * preview and encoder outputs. Success is reported from the session callback, failure through
     * failPreparation, and the 5.5 s guard fails a take still PREPARING.
     */
    fun prepare(owner: String, takeId: String, metadata: JSONObject = JSONObject(), completion: (Boolean, String) -> Unit) {
        handler.post {
            when (warm.begin(owner, takeId)) {
                WarmTake.Begin.BUSY -> completion(false, "Camera reserved or recording")
                WarmTake.Begin.DUPLICATE -> {
                    if (warm.phase == WarmTake.Phase.PREPARING) prepareCallbacks.add(completion)
                    else completion(true, "")
                }
                WarmTake.Begin.NEW -> {
                    val generation = warm.generation
                    // Milliseconds on the elapsedRealtime clock, the same clock atMonoMs uses in
                    // schedulePreparedStart.
                    val prepareBeginMonoMs = SystemClock.elapsedRealtimeNanos() / 1_000_000.0
                    prepareCallbacks.add(completion)
                    // Every early failure resets the warm take to this generation, so the same
                    // owner can prepare again.
                    if (!ready || activeRecorder != null || recording || camera == null) {
                        warm.reset(generation); return@post finishPrepare(false, "Camera not ready")
                    }
                    // A pending tap focus is failed before the session is replaced under it.
                    cancelTapFocus("Camera preparing")
                    stopRequested = false; ready = false
                    val camera = camera ?: return@post
                    val surface = getPreviewSurface() ?: run { warm.reset(generation); finishPrepare(false, "Preview not ready"); return@post }
                    val size = try { recordingSize(camera.id) } catch (error: Exception) { Log.e("PhoneCamRecorder", "Recording size failed", error); warm.reset(generation); finishPrepare(false, error.message ?: "Recording size unavailable"); preview(); return@post }
                    // Base rates are 35 Mbps for 4K, 12 Mbps for 1080p and 6 Mbps otherwise.
                    // ECONOMY scales by 0.6 (1080p gives 7.2 Mbps) and MAX by 1.6 (4K gives 56
                    // Mbps).
                    var bitrate = when { size.width >= 3840 -> 35_000_000; size.width >= 1920 -> 12_000_000; else -> 6_000_000 }
                    when (videoQuality) { "ECONOMY" -> bitrate = (bitrate * 0.6f).toInt(); "MAX" -> bitrate = (bitrate * 1.6f).toInt() }
                    // Falls back to AVC and AAC-LC when the requested encoder is missing. Audio is
                    // passed only when enabled and the input has channels.
                    val mime = if (videoCodec == "H.265" && supportsHevc()) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
                    val aacProfile = if (audioCodec == "HE-AAC" && supportsHeAac()) MediaCodecInfo.CodecProfileLevel.AACObjectHE else MediaCodecInfo.CodecProfileLevel.AACObjectLC
                    // Set once constructed so the completion can tell whether this recorder is still the active one.
                    var createdRecorder: CodecRecorder? = null
                    // The completion ignores a recorder that is no longer active. On failure it
                    // stops and closes the session and rebuilds the preview. A clip id in metadata
                    // is used, otherwise a random UUID.
                    val recorder = try { CodecRecorder(context, size, bitrate, mime, if (audioEnabled && audio.channels > 0) audio else null, audioBitrate, aacProfile, relativeRotation(), takeId, metadata.optString("clipId", UUID.randomUUID().toString())) { success, error ->
                        handler.post { if (activeRecorder !== createdRecorder) return@post; activeRecorder = null; preparedRecordRequest = null; warm.reset(generation); if (!success) { recording = false; ready = false; stopRequested = true; try { session?.stopRepeating() } catch (_: Exception) {}; session?.close(); session = null; try { preview() } catch (previewError: Exception) { Log.e("PhoneCamRecorder", "Preview recovery failed", previewError) } }; onState(if (success) "SAVED LOCALLY" else "Recording failed: $error") }
                    } } catch (error: Exception) { Log.e("PhoneCamRecorder", "Recorder setup failed size=$size codec=$mime audio=$audioCodec", error); warm.reset(generation); finishPrepare(false, "Recorder setup failed: ${error.message}"); try { preview() } catch (_: Exception) {}; onState("Recorder setup failed: ${error.message}"); return@post }
                    createdRecorder = recorder
                    // Caller metadata is copied into the recorder's timing before the engine's own
                    // prepare keys, so those keys win on a name clash.
                    metadata.keys().forEach { key -> recorder.timing.put(key, metadata.get(key)) }
                    recorder.timing.put("prepareBeginMonoMs", prepareBeginMonoMs).put("preparedOwner", owner).put("takeId", takeId)
                    // activeRecorder must be set before the session is created, because
                    // CameraEngineSessionCallback and the recorder completion both drop work for a
                    // recorder that is no longer the active one.
                    activeRecorder = recorder; val epoch = sessionEpoch.next(); session?.close(); session = null
                    // The callback receives generation, epoch and device, so a late configure
                    // result from a replaced attempt is discarded.
                    try { camera.createCaptureSession(listOf(surface, recorder.surface), CameraEngineSessionCallback(this, recorder, generation, epoch, camera, surface, size), handler) } catch (error: Exception) { failPreparation(generation, "Record session creation failed: ${error.message}") }
                    // The delay counts from prepareBeginMonoMs, so setup time is subtracted. If
                    // setup took 300 ms, the guard fires 5200 ms later, and only if the same
                    // generation is still PREPARING.
                    handler.postDelayed({ if (generation == warm.generation && warm.phase == WarmTake.Phase.PREPARING) failPreparation(generation, "Prepared capture confirmation timed out") }, ((prepareBeginMonoMs + 5500) - SystemClock.elapsedRealtimeNanos() / 1_000_000.0).toLong().coerceAtLeast(0))
                }
            }
        }
    }
    /**
     * The token and phase check makes it run once per take, even when the timeout and a configure
     * failure both call it.
     */
    internal fun failPreparation(token: Int, error: String) {
        if (token != warm.generation || warm.phase != WarmTake.Phase.PREPARING) return
        Log.e("PhoneCamRecorder", error); warm.reset(token); ready = false; stopRequested = true
        // The epoch is advanced first, so the discarded session's callbacks cannot adopt it again.
        sessionEpoch.next(); session?.close(); session = null; activeRecorder?.abortPrepared(); activeRecorder = null; preparedRecordRequest = null
        finishPrepare(false, error)
        try { preview() } catch (recoveryError: Exception) { Log.e("PhoneCamRecorder", "Prepared preview recovery failed", recoveryError) }
    }
    /**
     * FIRST accepts the take immediately and waits on the handler until atMonoMs; a time already
     * past gives a delay of 0. DUPLICATE repeats success, and REJECTED reports an error. When the
     * delay ends, commit() must still accept the generation, so a stop or reset in between cancels
     * the start. onDispatch runs only after the repeating request was swapped.
     */
    fun schedulePreparedStart(
        owner: String, take: String, atMonoMs: Double, timing: JSONObject,
        onAccepted: (Boolean, String) -> Unit, onDispatch: () -> Unit,
    ) {
        handler.post {
            when (warm.acceptStart(owner, take, atMonoMs, SystemClock.elapsedRealtimeNanos() / 1_000_000.0)) {
                WarmTake.Start.DUPLICATE -> onAccepted(true, "")
                WarmTake.Start.REJECTED -> onAccepted(false, "Start rejected: unprepared, owner mismatch or late")
                WarmTake.Start.FIRST -> {
                    val generation = warm.generation
                    onAccepted(true, "")
                    handler.postDelayed({
                        if (!warm.commit(generation)) return@postDelayed
                        val recorder = activeRecorder ?: return@postDelayed
                        try {
                            // The caller's timing keys are copied first, then the engine adds
                            // startCallMonoMs, recordingRequestMonoMs and startReturnMonoMs around
                            // the swap.
                            timing.keys().forEach { key -> recorder.timing.put(key, timing.get(key)) }
                            recorder.timing.put("startCallMonoMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                            // The recorder starts before the request that targets its surface
                            // becomes the repeating one.
                            recorder.start()
                            val request = preparedRecordRequest ?: throw IllegalStateException("Prepared recording request missing")
                            recorder.timing.put("recordingRequestMonoMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                            (session ?: throw IllegalStateException("Prepared session missing"))
                                .setRepeatingRequest(request, colorCallback, handler)
                            recorder.timing.put("startReturnMonoMs", SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                            onDispatch()
                        } catch (error: Exception) {
                            Log.e("PhoneCamRecorder", "Prepared start failed", error)
                            // Any failure here goes through stop(), which also tears down the
                            // partly started take.
                            stop(); onState("Prepared start failed: ${error.message}")
                        }
                    }, (atMonoMs - SystemClock.elapsedRealtimeNanos() / 1_000_000.0).toLong().coerceAtLeast(0))
                }
            }
        }
    }
    /**
     * Starts a local take 350 ms after preparation succeeds, using "LOCAL" as owner. Failures
     * reach onState only.
     */
    fun start(takeId: String) {
        prepare("LOCAL", takeId, takeTiming) { success, error ->
            if (!success) return@prepare onState("Recording failed: $error")
            schedulePreparedStart("LOCAL", takeId, SystemClock.elapsedRealtimeNanos() / 1_000_000.0 + 350, takeTiming,
                { accepted, message -> if (!accepted) onState("Recording failed: $message") }, {})
        }
    }
    /**
     * A past atMonoMs runs at once. A newer scheduleStart, stop or close makes this one a no-op.
     * onDispatch runs right after start() is called, before preparation finishes.
     */
    fun scheduleStart(takeId: String, atMonoMs: Double, onDispatch: () -> Unit) {
        val generation = scheduledGeneration.incrementAndGet()
        handler.postDelayed({ if (generation == scheduledGeneration.get()) { start(takeId); onDispatch() } }, (atMonoMs - SystemClock.elapsedRealtimeNanos() / 1_000_000.0).toLong().coerceAtLeast(0))
    }
    fun stop() {
        scheduledGeneration.incrementAndGet()
        // Runs once per take, guarded by stopRequested. A take still in a warm phase is cancelled
        // and its waiters get "Preparation cancelled". An active recording loses its repeating
        // request and session before the recorder is stopped and the preview rebuilt.
        val stopWork = Runnable {
            if (stopRequested) return@Runnable
            cancelTapFocus("Recording stopped")
            stopRequested = true
            if (warm.phase in listOf(WarmTake.Phase.PREPARING, WarmTake.Phase.PREPARED, WarmTake.Phase.SCHEDULED)) {
                warm.reset(warm.generation); sessionEpoch.next()
                session?.close(); session = null; activeRecorder?.abortPrepared(); activeRecorder = null; preparedRecordRequest = null
                finishPrepare(false, "Preparation cancelled"); preview(); return@Runnable
            }
            if (!recording && activeRecorder == null) return@Runnable
            recording = false
            try { session?.stopRepeating() } catch (_: Exception) {}
            session?.close(); session = null
            activeRecorder?.stop()
            onState("FINALIZING")
            preview()
        }
        // Runs inline on the worker thread, so close() and a failed start run it in order, and
        // posts otherwise.
        if (Looper.myLooper() == handler.looper) stopWork.run() else handler.post(stopWork)
    }
    /**
     * Uses 90 when no camera is chosen. With a 90° sensor, ROTATION_0 gives 90, ROTATION_90 gives
     * 0, and ROTATION_270 gives (90−270+360)%360 = 180.
     */
    private fun relativeRotation(): Int {
        val sensor = cameraId?.let { manager.getCameraCharacteristics(it).get(CameraCharacteristics.SENSOR_ORIENTATION) } ?: 90
        val display = texture.display?.rotation ?: Surface.ROTATION_0
        val degrees = when (display) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
        return (sensor - degrees + 360) % 360
    }
    /**
     * Sensors mounted at 90 or 270 swap the dimensions, so 1280×720 is reported as 720×1280.
     */
    fun previewCaptureSize(): Size {
        val sensor = cameraId?.let { manager.getCameraCharacteristics(it).get(CameraCharacteristics.SENSOR_ORIENTATION) } ?: 90
        return if (sensor % 180 == 0) previewSize else Size(previewSize.height, previewSize.width)
    }
    fun previewSourceSurface(): Surface? = previewSurface?.takeIf { it.isValid }
    /**
     * Example: a relative rotation of 90 gives (90+270)%360 = 0.
     */
    fun previewRotationDegrees(): Int = (relativeRotation() + 270) % 360
    /**
     * Works in two passes. First it resizes the TextureView to cover the parent at the buffer's
     * ratio and returns. On a later call with the new size it sets the rotation matrix. Example in
     * ROTATION_0 with a 1280×720 preview and a 1080×2000 parent: the ratio is 720/1280 = 0.5625,
     * which exceeds 0.54, so the view becomes 1125×2000, centred and cropped at the sides.
     */
    fun updateTransform() {
        val parent = texture.parent as? FrameLayout ?: return
        if (!texture.isAvailable || parent.width == 0 || parent.height == 0) return
        val rotation = texture.display?.rotation ?: Surface.ROTATION_0
        val bufferWidth = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) previewSize.width.toFloat() else previewSize.height.toFloat()
        val bufferHeight = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) previewSize.height.toFloat() else previewSize.width.toFloat()
        val bufferRatio = bufferWidth / bufferHeight
        val viewRatio = parent.width.toFloat() / parent.height
        val targetWidth: Int
        val targetHeight: Int
        if (viewRatio >= bufferRatio) {
            targetWidth = parent.width
            targetHeight = (parent.width / bufferRatio).roundToInt()
        } else {
            targetHeight = parent.height
            targetWidth = (parent.height * bufferRatio).roundToInt()
        }
        if (texture.width != targetWidth || texture.height != targetHeight) {
            texture.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER)
            return
        }
        val viewWidth = texture.width.toFloat()
        val viewHeight = texture.height.toFloat()
        val matrix = Matrix()
        // In landscape the view rect is mapped onto the swapped buffer dimensions and scaled to
        // cover. It is then turned −90° for ROTATION_90 or +90° for ROTATION_270. ROTATION_180
        // only turns by 180°.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            val buffer = RectF(0f, 0f, viewWidth, viewHeight)
            val rotated = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
            rotated.offset(viewWidth / 2 - rotated.centerX(), viewHeight / 2 - rotated.centerY())
            matrix.setRectToRect(buffer, rotated, Matrix.ScaleToFit.FILL)
            val scale = maxOf(viewHeight / previewSize.height, viewWidth / previewSize.width)
            matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2)
            matrix.postRotate(if (rotation == Surface.ROTATION_90) -90f else 90f, viewWidth / 2, viewHeight / 2)
        } else if (rotation == Surface.ROTATION_180) matrix.postRotate(180f, viewWidth / 2, viewHeight / 2)
        texture.setTransform(matrix)
    }
    fun close() {
        // Only the first call proceeds.
        if (!closeRequested.compareAndSet(false, true)) return
        // Cancels any delayed local start. When openGate.close() returns true, the worker is left
        // for the open path, which quits it once it sees the gate closed.
        val closeCamera = openGate.close(); scheduledGeneration.incrementAndGet()
        // stop() runs inline here because this task is on the worker. The epoch is advanced before
        // the session closes, so its late callbacks are dropped.
        handler.post { stop(); sessionEpoch.next(); ready = false; session?.close(); session = null; camera?.close(); camera = null; previewSurface?.release(); previewSurface = null; audio.close(); if (!closeCamera) worker.quitSafely() }
    }
    /**
     * Unlike limits(), this throws when the device has no camera.
     */
    internal fun characteristics() = manager.getCameraCharacteristics(cameraId ?: chooseId() ?: throw IllegalStateException("No camera"))
    /**
     * Clamped to 1..10 even if the device reports more.
     */
    fun maxZoom(): Float = (characteristics().get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f).coerceIn(1f, 10f)
    /**
     * The maximum shutter is capped at 1/30 s, so manual exposure never runs longer than a 30 fps
     * frame. Bias bounds are steps times step size, so −6..6 at 1/3 EV gives −2..2 EV. Missing
     * ranges default to ISO 100..100 and 0.1 ms..33.3 ms.
     */
    fun remoteCaps(): JSONObject {
        val limits = limits(); val c = characteristics()
        val evStep = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 1f
        val evRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        return JSONObject()
            .put("qualities", JSONArray(supportedQualities())).put("aspects", JSONArray(supportedAspects()))
            .put("codecs", JSONArray(if (supportsHevc()) listOf("H.264", "H.265") else listOf("H.264")))
            .put("videoTiers", JSONArray(listOf("ECONOMY", "HIGH", "MAX"))).put("minZoom", 1).put("maxZoom", maxZoom())
            .put("exposure", limits?.manualSensor == true).put("focus", (limits?.minFocus ?: 0f) > 0f)
            .put("whiteBalance", limits?.manualColor == true).put("tapFocus", supportsTapFocus())
            .put("whiteBalancePresets", JSONArray(supportedWhiteBalancePresets()))
            .put("torch", c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true)
            .put("audioCodecs", JSONArray(if (supportsHeAac()) listOf("AAC-LC", "HE-AAC") else listOf("AAC-LC")))
            .put("audioBitrates", JSONArray(listOf(96_000, 160_000, 256_000))).put("minISO", limits?.iso?.lower ?: 100).put("maxISO", limits?.iso?.upper ?: 100)
            .put("minShutterSeconds", (limits?.shutterNs?.lower ?: 100_000L).toDouble() / 1_000_000_000)
            .put("maxShutterSeconds", min((limits?.shutterNs?.upper ?: 33_333_333L).toDouble() / 1_000_000_000, 1.0/30.0))
            .put("minBias", (evRange?.lower ?: 0) * evStep)
            .put("maxBias", (evRange?.upper ?: 0) * evStep)
    }
    /**
     * Ordered low to high. A tier is listed only when a recordable size of exactly that width
     * matches the current aspect and codec.
     */
    private fun supportedQualities(): List<String> {
        val id = cameraId ?: chooseId() ?: return emptyList()
        val sizes = recordableSizes(id, videoCodec)
        return listOf("720p" to 1280, "1080p" to 1920, "4K" to 3840).filter { (_, width) -> sizes.any { it.width == width && matchesAspect(it, recordAspect) } }.map { it.first }
    }
    /**
     * Keeps wbModes order and drops presets the device does not list.
     */
    private fun supportedWhiteBalancePresets(): List<String> {
        val modes = limits()?.wbModes ?: intArrayOf()
        return wbModes.filterValues { it in modes }.keys.toList()
    }
    /**
     * Manual values are reported when set, otherwise measured ones. focusPosition is diopters
     * divided by minFocus, so 5 out of 10 gives 0.5. The preset reads "CUSTOM" while Kelvin is
     * active.
     */
    fun remoteState(): JSONObject = JSONObject()
        .put("quality", recordQuality).put("aspect", recordAspect).put("videoTier", videoQuality)
        .put("codec", videoCodec).put("microphone", audioEnabled).put("audioCodec", audioCodec)
        .put("audioBitrate", audioBitrate).put("torch", torch)
        .put("zoom", zoom).put("exposureBias", exposureBiasEV)
        .put("manualExposure", manualIso != null && manualShutterNs != null).put("iso", manualIso ?: measuredIso)
        .put("shutterSeconds", (manualShutterNs ?: measuredShutterNs).toDouble() / 1_000_000_000)
        .put("manualFocus", manualFocus != null)
        .put("focusPosition", (manualFocus ?: 0f) / (limits()?.minFocus?.takeIf { it > 0f } ?: 1f))
        .put("manualWhiteBalance", wbKelvin != null).put("whiteBalanceKelvin", wbKelvin ?: 5500)
        .put("whiteBalancePreset", if (wbKelvin != null) "CUSTOM" else wb.takeIf {
            it in supportedWhiteBalancePresets()
        } ?: "AUTO")
        .put("focusLocked", focusLocked)
        .put("focusStatus", if (manualFocus != null) "MANUAL" else focusStatus).put("afState", actualAfState)
        .put("measuredISO", measuredIso).put("measuredShutterSeconds", measuredShutterNs.toDouble() / 1_000_000_000)
        .put("sensorTimestampNs", sensorTimestampNs)
        .put("sensorTimestampDomain", when (characteristics().get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)) {
            CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> "elapsedRealtimeNanos"
            else -> "camera sensor unknown"
        })
    /**
     * Checks every key before changing anything, so a rejected request leaves all settings as they
     * were. It then stores the values, rebuilds the preview or swaps the repeating request, and
     * leaves the completion to the first matching capture result or the 2 s timeout. Only keys in
     * liveSettings are allowed while recording.
     */
    fun applyRemote(settings: JSONObject, completion: (Boolean, String, JSONObject) -> Unit) {
        handler.post {
            try {
                // Settings that may change while a recording is running.
                val liveSettings = setOf("zoom", "exposureBias", "manualExposure", "iso", "shutterSeconds",
                    "manualFocus", "focusPosition", "manualWhiteBalance", "whiteBalanceKelvin",
                    "whiteBalancePreset", "torch")
                val liveOnly = settings.keys().asSequence().all { it in liveSettings }
                // Refused while not ready, during a warm take that is not committed, or while
                // another settings request is pending.
                if (!ready || warm.phase !in listOf(WarmTake.Phase.IDLE, WarmTake.Phase.COMMITTED) ||
                    recording && !liveOnly || remoteCompletion != null) {
                    error("Camera preparing or format locked during recording")
                }
                val caps = remoteCaps()
                val booleans = setOf("microphone", "manualExposure", "manualFocus", "manualWhiteBalance", "torch")
                val enums = mapOf("quality" to listOf("720p", "1080p", "4K"), "aspect" to supportedAspects(),
                    "videoTier" to listOf("ECONOMY", "HIGH", "MAX"),
                    "codec" to (if (supportsHevc()) listOf("H.264", "H.265") else listOf("H.264")),
                    "whiteBalancePreset" to supportedWhiteBalancePresets(),
                    "audioCodec" to (if (supportsHeAac()) listOf("AAC-LC", "HE-AAC") else listOf("AAC-LC")))
                val numeric = mapOf("zoom" to (1.0 to maxZoom().toDouble()), "iso" to (caps.getDouble("minISO") to caps.getDouble("maxISO")),
                    "shutterSeconds" to (caps.getDouble("minShutterSeconds") to caps.getDouble("maxShutterSeconds")),
                    "focusPosition" to (0.0 to 1.0), "whiteBalanceKelvin" to (2500.0 to 9500.0), "exposureBias" to (caps.getDouble("minBias") to caps.getDouble("maxBias")))
                for (key in settings.keys()) {
                    val raw = settings.get(key)
                    when (key) {
                        in booleans -> require(raw is Boolean) { "Invalid $key" }
                        "audioBitrate" -> require(raw is Number && raw.toDouble().isFinite() && raw.toDouble()
                                == raw.toLong().toDouble() && raw.toLong() in listOf(96_000L, 160_000L, 256_000L)) {
                                "Unsupported audio bitrate"
                        }
                        in enums -> require(raw is String && raw in enums.getValue(key)) { "Unsupported $key" }
                        else -> {
                            // Any key outside the known sets throws here, so misspelt settings are
                            // rejected rather than ignored.
                            check(key in numeric) { "Unsupported setting $key" }
                            require(raw is Number) { "Invalid $key" }
                            val value = raw.toDouble()
                            val (minimum, maximum) = numeric.getValue(key)
                            require(value.isFinite() && value in minimum..maximum) { "Out of range $key" }
                        }
                    }
                }
                // The default is the current mode, so a request that leaves a manual mode on is
                // still checked for support.
                if (settings.optBoolean("manualExposure", manualIso != null)) require(caps.getBoolean("exposure")) { "Manual exposure unsupported" }
                if (settings.optBoolean("manualFocus", manualFocus != null)) require(caps.getBoolean("focus")) { "Manual focus unsupported" }
                if (settings.optBoolean("manualWhiteBalance", wbKelvin != null)) require(caps.getBoolean("whiteBalance")) { "Manual white balance unsupported" }
                if (settings.optBoolean("manualWhiteBalance", wbKelvin != null)) {
                    // Kelvin scales the captured auto gains and transform, so it cannot be enabled
                    // before a tagged auto result has supplied them.
                    require(autoColorTransform != null && autoColorGains != null) {
                        "White balance capture calibration unavailable"
                    }
                }
                // A preset cannot arrive with manualWhiteBalance true or with a Kelvin value in
                // the same request.
                require(!settings.has("whiteBalancePreset") ||
                    (!settings.optBoolean("manualWhiteBalance", false) && !settings.has("whiteBalanceKelvin"))) {
                    "Choose a white balance preset or manual Kelvin, not both"
                }
                if (settings.has("torch")) require(caps.getBoolean("torch")) { "Torch unavailable on this camera" }
                val nextAspect = settings.optString("aspect", recordAspect)
                val nextQuality = settings.optString("quality", recordQuality)
                val nextWidth = if (nextQuality == "4K") 3840 else if (nextQuality == "720p") 1280 else 1920
                val targetId = cameraId ?: chooseId()!!
                val requestedCodec = settings.optString("codec", videoCodec)
                val recordableCandidates = recordableSizes(targetId, requestedCodec)
                // Checks the combination the request would produce. For example, choosing 4:3
                // while quality stays 4K needs a 3840-wide 4:3 recordable size for the requested
                // codec.
                if (settings.has("quality") || settings.has("aspect") || settings.has("codec")) {
                    require(recordableCandidates.any { it.width == nextWidth && matchesAspect(it, nextAspect) }) {
                        "Resolution unavailable for aspect ratio and encoder"
                    }
                }
                if (settings.has("manualFocus") || settings.has("focusPosition") ||
                    settings.has("aspect") || settings.has("quality") || settings.has("codec")) {
                    cancelTapFocus("Camera settings changed")
                }
                // An aspect change needs a new preview size and therefore a full session rebuild.
                val previousAspect = recordAspect
                settings.optString("quality", null)?.let { recordQuality = it }
                settings.optString("aspect", null)?.let { recordAspect = it
                    selectPreviewSize(cameraId ?: chooseId()!!)
                    texture.post { updateTransform() } }
                settings.optString("videoTier", null)?.let { videoQuality = it }
                settings.optString("codec", null)?.let { videoCodec = it }
                if (settings.has("microphone")) audioEnabled = settings.getBoolean("microphone")
                settings.optString("audioCodec", null)?.let { audioCodec = it }
                if (settings.has("audioBitrate")) audioBitrate = settings.getInt("audioBitrate")
                if (settings.has("torch")) torch = settings.getBoolean("torch")
                if (settings.has("zoom")) zoom = settings.getDouble("zoom").toFloat()
                if (settings.has("exposureBias")) exposureBiasEV = settings.getDouble("exposureBias").toFloat()
                // Turning manual exposure on without an ISO starts from the measured ISO, clamped
                // to the device range.
                manualIso = if (settings.optBoolean("manualExposure", manualIso != null))
                    settings.optInt("iso", manualIso ?: measuredIso).coerceIn(caps.getInt("minISO"), caps.getInt("maxISO")) else null
                // shutterSeconds becomes nanoseconds after clamping, so 1/60 s becomes 16_666_666
                // ns.
                manualShutterNs = if (settings.optBoolean("manualExposure", manualIso != null))
                    (settings.optDouble("shutterSeconds", (manualShutterNs ?: measuredShutterNs) / 1e9)
                        .coerceIn(caps.getDouble("minShutterSeconds"), caps.getDouble("maxShutterSeconds")) * 1e9).toLong() else null
                // focusPosition is a fraction of minFocus, so 0.25 with minFocus 10 gives 2.5
                // diopters.
                manualFocus = if (settings.optBoolean("manualFocus", manualFocus != null)) {
                    val normalized = settings.optDouble("focusPosition", (manualFocus ?: 0f).toDouble() / (limits()?.minFocus ?: 1f))
                    normalized.toFloat() * (limits()?.minFocus ?: 0f)
                } else null
                wbKelvin = if (settings.optBoolean("manualWhiteBalance", wbKelvin != null))
                    settings.optInt("whiteBalanceKelvin", wbKelvin ?: 5500) else null
                // A preset clears Kelvin, and turning manual off returns to AUTO. "KELVIN" marks
                // an active Kelvin value.
                if (settings.has("whiteBalancePreset")) {
                    wb = settings.getString("whiteBalancePreset"); wbKelvin = null
                } else if (settings.has("manualWhiteBalance") && !settings.getBoolean("manualWhiteBalance")) {
                    wb = "AUTO"
                } else if (wbKelvin != null) {
                    wb = "KELVIN"
                }
                // The generation is bumped before the request is sent, so only results of this
                // request or a later one complete the callback.
                remoteCompletion = completion; val awaited = ++requestGeneration
                ready = false
                val activeCamera = camera
                val surface = getPreviewSurface()
                val activeSession = session
                // A new aspect, or a missing camera, surface or session, needs a full preview
                // rebuild. Otherwise only the repeating request is replaced.
                if (previousAspect != recordAspect || activeCamera == null || surface == null || activeSession == null) {
                    preview()
                } else {
                    activeSession.setRepeatingRequest(activeRequest().build(), colorCallback, handler)
                }
                // Times out after 2 s unless a newer request has replaced this one; the camera is
                // then ready again for the next request while it still has a session.
                handler.postDelayed({ if (requestGeneration == awaited) remoteCompletion?.let { callback -> remoteCompletion = null; ready = session != null; callback(false, "Capture confirmation timed out", remoteState()) } }, 2000L)
            } catch (error: Exception) { remoteCompletion = null; completion(false, error.message ?: "Settings rejected", remoteState()) }
        }
    }
    /**
     * Needs at least one AF region, AF_MODE_AUTO and a lens with a focus range.
     */
    private fun supportsTapFocus(): Boolean {
        val characteristics = characteristics()
        return (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0 &&
            CameraCharacteristics.CONTROL_AF_MODE_AUTO in
                (characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()) &&
            (characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f) > 0f
    }
    /**
     * Uses the record template and adds the encoder surface only when recording, so during a warm
     * take the request feeds the preview alone.
     */
    private fun activeRequest(): CaptureRequest.Builder {
        val device = camera ?: error("Camera unavailable")
        val outputSurface = getPreviewSurface() ?: error("Preview unavailable")
        return device.createCaptureRequest(
            if (recording) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW,
        ).apply {
            addTarget(outputSurface)
            if (recording) {
                val encoderSurface = activeRecorder?.surface
                    ?: error("Recorder unavailable")
                addTarget(encoderSurface)
            }
            applyControls(this)
        }
    }
    /**
     * Bumping focusGeneration makes results from the old tap unmatched. One CANCEL capture
     * releases the AF trigger, and errors are ignored because the session may already be gone. The
     * previous caller is told false with the reason.
     */
    private fun cancelTapFocus(reason: String) {
        val callback = focusCompletion; focusCompletion = null; focusGeneration++
        tapActive = false; focusTriggered = false; focusLocked = false; focusRegion = null
        focusStatus = if (manualFocus != null) "MANUAL" else "AUTO"
        try {
            val request = activeRequest()
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            session?.capture(request.build(), colorCallback, handler)
        } catch (_: Exception) {}
        callback?.invoke(false, reason, remoteState())
    }
    /**
     * Returns at once when no tap is pending, so the timeout and a late result cannot both report.
     * A lock is kept only when requested and successful. Otherwise a CANCEL capture is sent and
     * the repeating request rebuilt without AUTO mode. focusRegion stays set until cancelTapFocus
     * clears it.
     */
    internal fun finishTapFocus(success: Boolean, error: String) {
        val callback = focusCompletion ?: return
        focusCompletion = null; tapActive = false
        focusLocked = success && focusLockRequested
        focusStatus = if (!success) "FAILED" else if (focusLocked) "LOCKED" else "CONTINUOUS"
        if (!focusLocked) {
            try {
                val cancel = activeRequest(); cancel.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
                session?.capture(cancel.build(), colorCallback, handler)
                session?.setRepeatingRequest(activeRequest().build(), colorCallback, handler)
            } catch (cause: Exception) {
                callback(false, "Autofocus recovery failed: ${cause.message}", remoteState()); return
            }
        }
        callback(success, error, remoteState())
    }
    /**
     * Rejected while preparing, while a settings request is pending, and between prepare and
     * start. x and y are fractions of the preview; FocusGeometry maps them to the sensor's
     * orientation and yields null for orientations it does not handle. The region is 8% of the
     * visible crop on each side. The result comes from the focus result handler or the 4 s
     * timeout.
     */
    fun focusPoint(x: Double, y: Double, lock: Boolean, completion: (Boolean, String, JSONObject) -> Unit) {
        handler.post {
            try {
                check(ready && remoteCompletion == null && !(activeRecorder != null && !recording)) { "Camera changing configuration" }
                require(supportsTapFocus()) { "Tap focus unavailable on this camera" }
                require(x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0) { "Invalid focus point" }
                // Any earlier tap is cancelled and manual focus dropped, so applyControls uses
                // AF_MODE_AUTO.
                cancelTapFocus("Superseded by another focus point"); manualFocus = null
                val c = characteristics()
                val active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: error("Sensor geometry unavailable")
                val sensorPoint = FocusGeometry.inverseQuarterTurn(x, y,
                    c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0) ?: error("Unsupported sensor rotation")
                val crop = zoom.coerceIn(1f, maxZoom())
                var cropWidth = (active.width() / crop).toInt(); var cropHeight = (active.height() / crop).toInt()
                // Trim the zoomed crop to the preview's aspect ratio so normalised taps map onto
                // the visible image.
                val previewRatio = previewSize.width.toDouble() / previewSize.height
                // Example: a 4000×3000 array at zoom 1 with a 1280×720 preview has a crop ratio of
                // 1.333, below 1.778, so cropHeight becomes 2250 and the crop is Rect(0, 375,
                // 4000, 2625).
                if (cropWidth.toDouble() / cropHeight > previewRatio) cropWidth = (cropHeight * previewRatio).toInt()
                else cropHeight = (cropWidth / previewRatio).toInt()
                val cropped = Rect(active.centerX() - cropWidth / 2, active.centerY() - cropHeight / 2,
                    active.centerX() + cropWidth / 2, active.centerY() + cropHeight / 2)
                val width = (cropped.width() * 0.08).toInt().coerceAtLeast(1)
                val height = (cropped.height() * 0.08).toInt().coerceAtLeast(1)
                // Continuing the example, the region is 320×180. A centre tap gives left 1840 and
                // top 1410, and the region is clamped to stay inside the crop.
                val left = (cropped.left + sensorPoint.x * cropped.width() - width / 2).toInt().coerceIn(cropped.left, cropped.right - width)
                val top = (cropped.top + sensorPoint.y * cropped.height() - height / 2).toInt().coerceIn(cropped.top, cropped.bottom - height)
                focusRegion = Rect(left, top, left + width, top + height)
                focusCompletion = completion; focusLockRequested = lock; tapActive = true; focusTriggered = false
                focusStatus = "FOCUSING"; val awaited = focusGeneration
                // START goes out as a single capture. The repeating request that follows carries
                // IDLE with the new region and AUTO mode.
                val start = activeRequest(); start.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                (session ?: error("Capture session unavailable")).capture(start.build(), colorCallback, handler)
                session?.setRepeatingRequest(activeRequest().build(), colorCallback, handler)
                handler.postDelayed({ if (focusGeneration == awaited && focusCompletion != null)
                    finishTapFocus(false, "Autofocus confirmation timed out") }, 4000L)
            } catch (error: Exception) {
                // Once focusCompletion is set, the failure goes through finishTapFocus, which also
                // undoes the trigger. Before that, the caller is answered directly.
                if (focusCompletion != null) finishTapFocus(false, error.message ?: "Focus failed")
                else completion(false, error.message ?: "Focus rejected", remoteState())
            }
        }
    }
    /**
     * Attached to every request by applyControls. settings is compared with requestGeneration, and
     * focus with focusGeneration.
     */
    data class CaptureTag(val settings: Int, val focus: Int)

    /**
     * token is the value openGate.begin() returned. A disconnect or error reports only when fail()
     * accepts it.
     */
    private class OpenStateCallback(private val engine: CameraEngine, private val token: Int) : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            // The engine was closed while the camera was opening.
            if (engine.openGate.isClosed()) {
                device.close()
                engine.worker.quitSafely()
                return
            }
            engine.camera = device
            engine.preview()
        }

        override fun onDisconnected(device: CameraDevice) {
            device.close()
            // The field is cleared only if it still holds this device, so a newer camera is kept.
            if (engine.camera === device) engine.camera = null
            if (engine.openGate.fail(token, null)) {
                engine.ready = false
                engine.onState("Camera disconnected")
            }
        }

        override fun onError(device: CameraDevice, error: Int) {
            device.close()
            if (engine.camera === device) engine.camera = null
            if (engine.openGate.fail(token, null)) {
                engine.ready = false
                engine.onState("Camera error $error")
            }
        }
    }

    /**
     * Adopts a configured record session only if both its epoch and its recorder are still
     * current. It builds the prepared recording request now, but repeats activeRequest(), which
     * while not recording targets only the preview. The encoder therefore gets no frames until the
     * scheduled start swaps the request.
     */
    private inner class PrepareSessionCallback(
        private val recorder: CodecRecorder,
        private val generation: Int,
        private val epoch: Int,
        private val device: CameraDevice,
        private val surface: Surface,
        private val size: Size,
    ) : CameraCaptureSession.StateCallback() {
        override fun onConfigured(value: CameraCaptureSession) {
            if (!sessionEpoch.current(epoch, device, camera) || activeRecorder !== recorder) { value.close(); return }
            session = value
            try {
                // The recording request is built now so the start only has to swap the repeating request.
                preparedRecordRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(surface); addTarget(recorder.surface); applyControls(this)
                }.build()
                value.setRepeatingRequest(activeRequest().build(), colorCallback, handler)
            } catch (error: Exception) {
                failPreparation(generation, "Prepared request failed: ${error.message}")
            }
        }

        override fun onConfigureFailed(value: CameraCaptureSession) {
            value.close()
            if (!sessionEpoch.current(epoch, device, camera)) return
            failPreparation(generation, "Record session configuration failed for $size")
        }
    }

    /**
     * Passed with every repeating request and capture that this class sends.
     */
    internal val colorCallback = CameraEngineColorCallback(this)
    /**
     * Handles capture results by the CaptureTag that applyControls attached. Results without a tag
     * are ignored.
     */
    private val innerColorCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            val tag = result.request.tag as? CaptureTag ?: return
            // Tagged results refresh the auto colour gains and transform that manual Kelvin scales
            // from only while no Kelvin is set, so manual results are never scaled again.
            if (wbKelvin == null) {
                autoColorGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS)
                autoColorTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)
            }
            // A key missing from the result keeps the last value.
            measuredIso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: measuredIso
            measuredShutterNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: measuredShutterNs
            sensorTimestampNs = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: sensorTimestampNs

            // Complete only for the latest remote settings request.
            if (tag.settings == requestGeneration) {
                remoteCompletion?.also { callback -> remoteCompletion = null
                    ready = true; callback(true, "", remoteState()) }
            }

            // Focus handling runs only for the current focus generation while a tap is pending.
            if (tag.focus != focusGeneration || focusCompletion == null) return
            actualAfState = result.get(CaptureResult.CONTROL_AF_STATE) ?: actualAfState
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN ||
                afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                focusTriggered = true
                focusStatus = "FOCUSING"
            }
            // The result of the START capture itself cannot finish a tap in a passive state. This
            // way a PASSIVE_FOCUSED state left from continuous AF before the trigger is not taken
            // as the tap's result.
            val startMatches = request.get(CaptureRequest.CONTROL_AF_TRIGGER) ==
                CaptureRequest.CONTROL_AF_TRIGGER_START
            // Locked states always end the tap. Passive states end it only after a scan has been
            // seen.
            val done = when (afState) {
                CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED -> true
                CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> true
                CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED,
                CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED ->
                    focusTriggered && !startMatches
                else -> false
            }
            if (done) {
                // Counts as success unless the lens ended NOT_FOCUSED_LOCKED or PASSIVE_UNFOCUSED.
                val success = afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED &&
                    afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                finishTapFocus(success, if (success) "" else "Autofocus did not converge")
            }
        }

        // A failed tagged capture fails the pending tap or settings request it belongs to. ready
        // is restored so the next request is accepted. finishTapFocus returns early when no tap is
        // pending.
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            val tag = request.tag as? CaptureTag
            if (tag?.focus == focusGeneration)
                finishTapFocus(false, "Focus capture failed: ${failure.reason}")
            if (tag?.settings == requestGeneration)
                remoteCompletion?.also { callback -> remoteCompletion = null
                    ready = true; callback(false, "Settings capture failed", remoteState()) }
        }
    }
}
