// Stand-in for PixelCopy from a camera preview Surface: copies the camera stand-in's last frame.
package com.gardebex.phonecam.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.view.PixelCopy
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PixelCopy::class)
class ShadowPhonePixelCopy {
    companion object {
        @JvmStatic
        @Implementation
        protected fun request(source: Surface, srcRect: Rect?, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, listenerThread: Handler) {
            // srcRect is ignored: the whole last frame fills dest, where PixelCopy copies only
            // that rectangle.
            val frame = Frames.frame(source)
            if (frame != null) Frames.drawInto(frame, Canvas(dest), dest.width, dest.height)
            val result = if (frame != null) PixelCopy.SUCCESS else PixelCopy.ERROR_SOURCE_NO_DATA
            listenerThread.post { listener.onPixelCopyFinished(result) }
        }
    }
}
