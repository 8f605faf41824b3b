package com.gardebex.phonecam

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * Acts as a reference to MainActivity.received where a (JSONObject) -> Unit is expected.
 */
internal class ReceivedFunctionRef(receiver: MainActivity) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "received", "received(Lorg/json/JSONObject;)V", 0), (JSONObject) -> Unit {
    override fun invoke(p0: JSONObject) { (receiver as MainActivity).received(p0) }
}
