// Stand-in for an encoder's input surface: createInputSurface gives a Surface that the camera
// stand-in feeds as input buffers, and signalEndOfInputStream queues the end of stream.
package com.gardebex.phonecam.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowPhoneEncoder : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { Frames.encoders[it] = codec }

    @Implementation
    protected fun signalEndOfInputStream() {
        val index = codec.dequeueInputBuffer(500_000)
        check(index >= 0) { "No input buffer for end of stream" }
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
}
