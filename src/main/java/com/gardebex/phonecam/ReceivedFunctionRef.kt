/*
 * Adapts MainActivity.received into a (JSONObject) -> Unit callback by forwarding each message.
 */
package com.gardebex.phonecam

import org.json.JSONObject

internal class ReceivedFunctionRef(private val receiver: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) { receiver.received(message) }
}
