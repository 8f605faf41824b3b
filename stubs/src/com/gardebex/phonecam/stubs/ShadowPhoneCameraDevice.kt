// Stand-in for the camera device's request templates: each template carries its capture intent,
// as a device's templates do, so a record request reads as VIDEO_RECORD.
package com.gardebex.phonecam.stubs

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraDeviceImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraDeviceImpl

@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class ShadowPhoneCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureRequest(templateType: Int): CaptureRequest.Builder = super.createCaptureRequest(templateType).apply {
        set(CaptureRequest.CONTROL_CAPTURE_INTENT, when (templateType) {
            CameraDevice.TEMPLATE_RECORD -> CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD
            CameraDevice.TEMPLATE_STILL_CAPTURE -> CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
            else -> CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW
        })
    }
}
