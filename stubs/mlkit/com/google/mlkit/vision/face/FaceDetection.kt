// Stand-in for ML Kit face detection, which no registry here serves: only what GazeAnalyzer calls.
// It finds no real face: it reports one face covering the frame, with the two eye landmarks at
// fixed places, no contours, and an eye counted open where dark (pupil) pixels lie around its
// landmark in the frame's luma.
package com.google.mlkit.vision.face

import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}

class FaceContour(val faceContourType: Int, val points: List<PointF>) {
    companion object {
        const val LEFT_EYE = 6
        const val RIGHT_EYE = 7
    }
}

class Face(
    val boundingBox: Rect,
    private val landmarks: List<FaceLandmark>,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == type }
    fun getContour(type: Int): FaceContour? = null
}

class FaceDetector {
    /** Eye landmarks as fractions of the frame, and the dark level that counts as a pupil. */
    private val leftEye = PointF(0.35f, 0.4f)
    private val rightEye = PointF(0.65f, 0.4f)
    private val darkLuma = 50

    fun process(image: InputImage): Task<List<Face>> = try {
        val media = image.mediaImage
        require(media.format == ImageFormat.YUV_420_888) { "unsupported image format ${media.format}" }
        // As ML Kit does, places are given in the frame turned upright by rotationDegrees.
        val rot = image.rotationDegrees
        val w = if (rot % 180 == 0) media.width else media.height
        val h = if (rot % 180 == 0) media.height else media.width
        val plane = media.planes[0]
        val buf = plane.buffer
        val luma = { u: Int, v: Int ->
            val (x, y) = when (rot) {
                90 -> v to media.height - 1 - u
                180 -> media.width - 1 - u to media.height - 1 - v
                270 -> media.width - 1 - v to u
                else -> u to v
            }
            buf.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff
        }
        // The area around a landmark matches the crop GazeAnalyzer takes for a face this wide.
        val half = (w * 0.12f).toInt().coerceAtLeast(8)
        val openAt = { p: PointF ->
            val cx = (p.x * w).toInt(); val cy = (p.y * h).toInt()
            var dark = 0
            for (y in (cy - half).coerceAtLeast(0) until (cy + half).coerceAtMost(h))
                for (x in (cx - half).coerceAtLeast(0) until (cx + half).coerceAtMost(w))
                    if (luma(x, y) < darkLuma) dark++
            if (dark >= 4) 1f else 0f
        }
        val landmarks = listOf(
            FaceLandmark(FaceLandmark.LEFT_EYE, PointF(leftEye.x * w, leftEye.y * h)),
            FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(rightEye.x * w, rightEye.y * h)),
        )
        Tasks.forResult(listOf(Face(Rect(0, 0, w, h), landmarks, openAt(leftEye), openAt(rightEye))))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun close() {}
}
