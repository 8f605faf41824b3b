// Stand-in for the screen's texture layer: a TextureView gets a SurfaceTexture once it is attached
// and laid out, tells its listener as the system does, and shows the camera's last frame.
package com.gardebex.phonecam.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers

@Implements(TextureView::class)
class ShadowPhoneTextureView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Filter(order = Filter.Order.AFTER)
    protected fun onAttachedToWindow() { view.post(::provide) }

    @Filter(order = Filter.Order.AFTER)
    protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) { view.post(::provide) }

    private fun provide() {
        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return
        val existing = ReflectionHelpers.getField<SurfaceTexture?>(view, "mSurface")
        if (existing != null) { view.surfaceTextureListener?.onSurfaceTextureSizeChanged(existing, view.width, view.height); return }
        val texture = SurfaceTexture(false)
        ReflectionHelpers.setField(view, "mSurface", texture)
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
    }

    @Implementation
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Every TextureView that has a texture draws the frame last rendered into Frames.preview,
        // whichever surface its own texture backs.
        val frame = Frames.frame(Frames.preview.takeIf { view.surfaceTexture != null }) ?: return
        val save = canvas.save()
        canvas.concat(view.getTransform(null))
        Frames.drawInto(frame, canvas, view.width, view.height)
        canvas.restoreToCount(save)
    }

    @Implementation
    protected fun getBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val frame = Frames.frame(Frames.preview.takeIf { view.surfaceTexture != null }) ?: return null
        Frames.drawInto(frame, Canvas(bitmap), bitmap.width, bitmap.height)
        return bitmap
    }
}
