/*
 * Receives device callbacks for one open attempt, identified by token, and lets the open gate
 * decide whether the device is current. An accepted device becomes owner.camera and starts
 * preview. A rejected one is closed. On disconnect or error, the current device's session is torn
 * down and the epoch advanced.
 */
package com.gardebex.phonecam

import android.hardware.camera2.CameraDevice
import android.util.Log

class CameraEngineDeviceCallback internal constructor(
    private val owner: CameraEngine, private val token: Int
) : CameraDevice.StateCallback() {

    override fun onOpened(device: CameraDevice) {
        if (!owner.openGate.accept(token, device)) {
            device.close()
            // A superseded open can finish after close. Quit only in that
            // callback, after accept's synchronized body returns.
            if (owner.openGate.isClosed()) owner.worker.quitSafely()
            return
        }
        owner.camera = device
        owner.preview()
    }

    override fun onDisconnected(device: CameraDevice) =
        deviceFailed(device, "Camera disconnected")

    override fun onError(device: CameraDevice, error: Int) =
        deviceFailed(device, "Camera error $error")

    private fun deviceFailed(device: CameraDevice, message: String) {
        // fail is false for a stale token or another device. Such a device is only closed.
        val currentDevice = owner.openGate.fail(token, device)
        device.close()
        if (!currentDevice) {
            if (owner.openGate.isClosed()) owner.worker.quitSafely()
            return
        }
        owner.ready = false
        // Advancing the epoch makes pending session callbacks for this device fail their currency
        // check.
        owner.sessionEpoch.next()
        owner.session?.close()
        owner.session = null
        if (owner.camera === device) owner.camera = null
        Log.w("PhoneCamCamera", message)
        owner.onState(message)
    }
}
