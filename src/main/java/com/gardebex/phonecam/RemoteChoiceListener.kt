/*
 * Sends a spinner's chosen string to one peer as a single-entry settings message under key.
 */
package com.gardebex.phonecam

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class RemoteChoiceListener(private val values: List<String>, private val selected: Ref.IntRef, private val activity: MainActivity, private val peerId: String, private val key: String) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, itemId: Long) {
        // An index equal to the shared selected value is skipped, so only real changes go out, and
        // an empty values list never sends.
        if (values.isNotEmpty() && index != selected.element) { selected.element = index; activity.sendSettings(peerId, JSONObject().put(key, values[index])) }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
