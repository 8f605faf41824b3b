// Stand-in for a phone's hardware under Robolectric: the Application that robolectric.properties
// names installs a back camera, AVC and AAC encoders and a stereo microphone before the app runs.
package com.gardebex.phonecam.stubs

import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.provider.MediaStore
import android.util.Range
import android.util.Rational
import android.util.Size
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder

class PhoneHardware : Application() {
    override fun onCreate() {
        super.onCreate()
        CameraState.reset()
        installCamera()
        installEncoders()
        ShadowAudioRecord.setSource(Microphone())
        Robolectric.setupContentProvider(PhoneMediaStore::class.java, MediaStore.AUTHORITY)
        // A phone's media store and muxer are up before a take starts: make them so here too.
        contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)?.close()
        Class.forName(MediaMuxer::class.java.name)
        shadowOf(getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
    }

    private fun installCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val camera = shadowOf(characteristics)
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        listOf(Size(1920, 1080), Size(1280, 720), Size(1280, 960)).forEach { sizes.addOutputSize(it) }
        camera.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        camera.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        camera.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 3200))
        camera.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 250_000_000L))
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING))
        camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_SHADE))
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        camera.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        shadowOf(getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
    }

    /** AVC and AAC encoders whose output is their input; no H.265 and no HE-AAC. */
    private fun installEncoders() {
        val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.avc.encoder").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel42 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.aac.encoder").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC })).build()).build())
        // Unlike a real AVC or AAC encoder, each output buffer is a plain copy of its input, so
        // video samples stay Frames' 16-byte header plus thumbnail and audio samples stay raw PCM.
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(Frames.ENCODED_BYTES, Frames.ENCODED_BYTES, copy))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16_384, 16_384, copy))
    }

    /** A stereo tone (440 Hz left, 660 Hz right, about -12 dB), read at the pace of real time. */
    private class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var frame = 0L
        private var due = System.nanoTime()

        /**
         * isBlocking is ignored: every read fills whole 4-byte stereo frames and then sleeps until
         * real time catches up with the audio produced, whereas a real AudioRecord returns at once
         * on a non-blocking read.
         */
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val frames = sizeInBytes / 4
            for (i in 0 until frames) {
                val t = (frame + i).toDouble() / 48_000
                listOf(440.0, 660.0).forEachIndexed { channel, hz ->
                    val sample = (8_000 * sin(2 * PI * hz * t)).toInt()
                    audioData[offsetInBytes + i * 4 + channel * 2] = sample.toByte()
                    audioData[offsetInBytes + i * 4 + channel * 2 + 1] = (sample shr 8).toByte()
                }
            }
            frame += frames
            due += frames * 1_000_000_000L / 48_000
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            return frames * 4
        }
    }
}
