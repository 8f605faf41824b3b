/*
 * Holds one offered chunk and its Long across partial writes, advancing an offset until the chunk
 * is fully used.
 */
package com.gardebex.phonecam

class AudioEncoderFeed {
    var chunk: Pair<ByteArray, Long>? = null
        private set
    var offset = 0
        private set

    fun prepare(next: Pair<ByteArray, Long>?, stopping: Boolean): Boolean {
        if (chunk == null) chunk = next
        // While stopping this returns true even with no chunk pending.
        return chunk != null || stopping
    }

    fun consumed(bytes: Int) {
        val value = requireNotNull(chunk)
        require(bytes > 0 && offset + bytes <= value.first.size)
        offset += bytes
        if (offset == value.first.size) { this.chunk = null; offset = 0 }
    }
}
