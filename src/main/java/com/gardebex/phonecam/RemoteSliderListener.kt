/*
 * Captions a remote camera setting slider while it is dragged, then sends the decoded value to one
 * peer when the drag ends.
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

import org.json.JSONObject

internal class RemoteSliderListener(private val caption: TextView, private val label: String, private val valueText: (Double) -> String, private val logarithmic: Boolean, private val valid: Boolean, private val minimum: Double, private val maximum: Double, private val key: String, private val slider: SeekBar, private val manualGate: String?, private val activity: MainActivity, private val peerId: String) : SeekBar.OnSeekBarChangeListener {
    /**
     * Only user drags update the caption, so progress set from code leaves it unchanged.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { if (fromUser) caption.text = "$label · ${valueText(remoteSettingsSliderDecode(logarithmic, valid, minimum, maximum, progress))}" }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // This decodes with the same parameters as the caption, so the value sent matches the
        // value last shown.
        val value = JSONObject().put(key, remoteSettingsSliderDecode(logarithmic, valid, minimum, maximum, slider.progress))
        // When a manual gate key is given, it is sent as true together with the value.
        manualGate?.let { value.put(it, true) }
        // An exposure bias change also sends manualExposure false in the same message.
        if (key == "exposureBias") value.put("manualExposure", false)
        activity.sendSettings(peerId, value)
    }
}
