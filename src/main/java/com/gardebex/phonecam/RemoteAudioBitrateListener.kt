/*
 * Sends the chosen audio bitrate to one peer as an audioBitrate setting when the spinner selection
 * changes.
 */
package com.gardebex.phonecam

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class RemoteAudioBitrateListener(private val rates: List<Int>, private val selected: Ref.IntRef, private val activity: MainActivity, private val peerId: String) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, itemId: Long) {
        // selected holds the last sent index, so reselecting that item sends nothing and an empty
        // rates list never sends.
        if (rates.isNotEmpty() && index != selected.element) { selected.element = index; activity.sendSettings(peerId, JSONObject().put("audioBitrate", rates[index])) }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
