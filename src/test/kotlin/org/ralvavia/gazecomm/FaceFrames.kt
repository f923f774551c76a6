package org.ralvavia.gazecomm

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer
import java.time.Duration
import org.ralvavia.gazecomm.core.GazeAnalyzer
import org.ralvavia.gazecomm.ui.GazeCameraActivity
import org.robolectric.Shadows.shadowOf

/** Frame size; both eye crops (stand-in, GazeAnalyzer) are 38 px squares around (56|104, 48). */
const val FW = 160
const val FH = 120

/**
 * A camera frame of a light face (luma 180) with a dark pupil disc (luma 20, radius 9) in each eye,
 * offset (dx, dy) px from the eye centre; no pupil when closed. glintDx puts a 2x2 glint (luma 255)
 * that far right of each eye centre.
 */
fun faceFrame(dx: Float = 0f, dy: Float = 0f, open: Boolean = true, glintDx: Int? = null, portrait: Boolean = false): ImageProxy {
    val upright = IntArray(FW * FH) { i ->
        val x = i % FW; val y = i / FW
        val ex = if (x < FW / 2) 56 else 104
        val ddx = x - ex - dx; val ddy = y - 48 - dy
        when {
            glintDx != null && x - ex - glintDx in 0..1 && y - 48 in 0..1 -> 255
            open && ddx * ddx + ddy * ddy <= 81f -> 20
            else -> 180
        }
    }
    // A portrait frame lies a quarter turn left on the sensor: turned 90° clockwise, it is upright.
    val w = if (portrait) FH else FW
    val h = if (portrait) FW else FH
    val luma = if (portrait) IntArray(w * h) { upright[it % w * FW + FW - 1 - it / w] } else upright
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bmp.setPixels(IntArray(luma.size) { 0xFF shl 24 or luma[it] * 0x10101 }, 0, w, 0, 0, w, h)
    val yPlane = ByteArray(luma.size) { luma[it].toByte() }
    val image = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(yPlane)
        })
        override fun close() {}
    }
    return object : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
        override fun getImage() = image
        override fun toBitmap() = bmp
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = if (portrait) 90 else 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}

val GazeCameraActivity.analyzer: GazeAnalyzer
    get() = GazeCameraActivity::class.java.getDeclaredMethod("getGazeAnalyzer")
        .apply { isAccessible = true }.invoke(this) as GazeAnalyzer

/**
 * Lets time pass on the main looper in 10 ms steps: with the Choreographer paused, a display frame
 * (layout, one animation step) comes only when a step crosses its vsync time.
 */
fun idleMs(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

/** Hands one frame to the activity's analyzer, as CameraX would, and lets 50 ms pass until the next. */
fun GazeCameraActivity.feed(frame: ImageProxy) {
    analyzer.analyze(frame)
    idleMs(50)
}
