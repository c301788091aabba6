/*
 * Fake camera hardware for Robolectric tests. install() registers camera "0" with a stream
 * configuration map and makes a fresh JPEG, and two shadows stand in for the capture session and
 * the image planes. The Session shadow records each request the app sends, and on a still it posts
 * a frame to the request's targets. For the ImageReader's surface, that frame becomes an image
 * whose one plane the Planes shadow fills with the JPEG, so Camera2's listener copies exactly
 * those bytes. State lives in this object and outlives a test, so install() must run before each
 * one.
 */
package com.soltavo.you

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.ReprocessFormatsMap
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Handler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The camera device a run plays (Robolectric has none): one back camera with JPEG and preview sizes;
 * a still capture puts [jpeg] into the capture's ImageReader, as the device's frame. Use with
 * @Config(shadows = [CameraDevice.Session::class, CameraDevice.Planes::class]).
 */
object CameraDevice {
    /** The frame the next still capture yields: a real JPEG. */
    var jpeg: ByteArray = ByteArray(0)
    /** Requests the app sent: repeating (preview/recording) and stills. */
    val repeating = ArrayList<CaptureRequest>()
    val stills = ArrayList<CaptureRequest>()

    fun install() {
        // Requests recorded by earlier tests are dropped here, so a test sees only its own.
        repeating.clear()
        stills.clear()
        val out = ByteArrayOutputStream()
        // A blank 64x48 bitmap compressed at quality 90 gives a small but decodable JPEG.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        jpeg = out.toByteArray()
        // Both configurations are 1280x720, a 16:9 size.
        val sizes = arrayOf(StreamConfiguration(33, 1280, 720, false), StreamConfiguration(34, 1280, 720, false))
        val none = arrayOf<StreamConfigurationDuration>()
        // The typed nulls let reflection match the constructor's parameter types even though the
        // values are null.
        val c = ClassParameter.from(Array<StreamConfiguration>::class.java, null)
        val d = ClassParameter.from(Array<StreamConfigurationDuration>::class.java, null)
        // The constructor is reached by reflection, so the argument list must match its parameters
        // exactly in count, order and type.
        val map = ReflectionHelpers.callConstructor(StreamConfigurationMap::class.java,
            ClassParameter.from(Array<StreamConfiguration>::class.java, sizes),
            ClassParameter.from(Array<StreamConfigurationDuration>::class.java, none),
            ClassParameter.from(Array<StreamConfigurationDuration>::class.java, none),
            c, d, d, c, d, d, c, d, d, c, d, d,
            ClassParameter.from(Array<HighSpeedVideoConfiguration>::class.java, null),
            ClassParameter.from(ReprocessFormatsMap::class.java, null),
            ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // Only the stream map is set, with no LENS_FACING, so Camera2.chooseCamera matches no
        // facing and falls back to the first id, "0", whichever facing is asked for.
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // This makes "0" appear in getCameraIdList and gives these characteristics for it.
        shadowOf(cm).addCamera("0", ch)
    }

    /** The capture session: records requests; a still posts a frame to its target surfaces. */
    @Implements(CameraCaptureSessionImpl::class)
    class Session : ShadowCameraCaptureSessionImpl() {
        @Implementation
        override fun setRepeatingRequest(r: CaptureRequest, cb: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
            repeating.add(r)
            // Camera2 ignores the returned number.
            return 1
        }

        @Implementation
        override fun capture(r: CaptureRequest, cb: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
            stills.add(r)
            // Only the request's targets get a frame. Camera2's still request targets only the
            // reader, so a still never posts to the preview.
            for (s in r.targets) s.unlockCanvasAndPost(s.lockCanvas(null))
            return 1
        }
    }

    /** A queued image's one plane holds [jpeg], as a JPEG ImageReader's image does. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class Planes : ShadowImageReader.ShadowSurfaceImage() {
        /**
         * The real SurfaceImage is injected because the plane class is an inner class and needs it
         * as its enclosing instance.
         */
        @RealObject
        lateinit var image: Any

        @Implementation
        fun nativeCreatePlanes(n: Int, format: Int, usage: Long): Array<Any> {
            val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
            val k = plane.getDeclaredConstructor(image.javaClass, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, ByteBuffer::class.java)
            // The constructor is declared, not public, so it must be made accessible before use.
            k.isAccessible = true
            // The reflected array's runtime element type is the plane class, where an Array<Any>
            // built in Kotlin would be an Object[].
            val planes = java.lang.reflect.Array.newInstance(plane, 1) as Array<Any>
            // Each image wraps jpeg afresh, so its position starts at 0 and remaining() equals
            // jpeg.size, even after an earlier image was read.
            planes[0] = k.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg))
            return planes
        }
    }
}
