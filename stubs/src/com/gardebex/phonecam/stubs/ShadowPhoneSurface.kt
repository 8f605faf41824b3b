// Stand-in for the validity of a Surface that a camera preview or encoder is given: under native
// graphics a Surface made on a SurfaceTexture has no native buffer queue, so it reads as valid
// while the camera stand-in renders into it and it is not released.
package com.gardebex.phonecam.stubs

import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Surface::class)
class ShadowPhoneSurface : ShadowNativeSurface() {
    @RealObject private lateinit var surface: Surface
    @Volatile private var released = false

    @Implementation
    protected fun isValid(): Boolean = !released && (Frames.shows(surface) || reflector(SurfaceReflector::class.java, surface).isValid())

    @Implementation
    override fun release() { released = true; super.release() }

    @ForType(Surface::class)
    interface SurfaceReflector { @Direct fun isValid(): Boolean }
}
