/*
 * A token is current until next() runs again, and only for the identical object.
 */
package com.gardebex.phonecam

class SessionEpoch {
    private var generation = 0
    fun next(): Int = ++generation
    fun current(token: Int, expected: Any, actual: Any?): Boolean = token == generation && expected === actual
}
