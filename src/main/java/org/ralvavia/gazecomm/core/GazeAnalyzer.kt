/*
 * Analyzes CameraX frames for gaze: ML Kit face detection runs on each frame, the largest face is
 * checked for open eyes, and each eye crop is scanned for a dark pupil blob whose centroid is
 * measured against a bright glint or the crop centre. The per-eye offsets are averaged, smoothed
 * with an exponential moving average and mapped by zoneEstimator to a grid zone and a normalized
 * pointer. The zone is then settled by a majority vote over recent frames. smoothedRel,
 * zoneHistory and blinkDetector carry state across frames, and every shown path calls onResult
 * once per frame. close() releases the detector.
 */
package org.ralvavia.gazecomm.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

/**
 * zoneCols and zoneRows only size the GazeZoneEstimator. Every GazeFrameResult, including error
 * and no-face cases, goes out through onResult.
 */
class GazeAnalyzer(
    private val zoneCols: Int = 2,
    private val zoneRows: Int = 2,
    private val onResult: (GazeFrameResult) -> Unit
) : ImageAnalysis.Analyzer {

    val zoneEstimator = GazeZoneEstimator(zoneCols, zoneRows)
    private val blinkDetector = BlinkDetector()

    /**
     * Stays null until the first pupil detection and is never reset afterwards, so
     * lastKnownPointerNorm keeps returning the last gaze through later frames without eye data.
     */
    private var smoothedRel: Pair<Float, Float>? = null
    /**
     * Each step moves 35% of the way to the raw value: prev 0.0 and raw 0.4 give 0.14, and the
     * next identical raw gives 0.231.
     */
    private val smoothingAlpha = 0.35f

    /**
     * Holds the raw zones of the last historyLen frames for the majority vote in smoothZone.
     */
    private val zoneHistory = ArrayDeque<Pair<Int, Int>>()
    private val historyLen = 3

    /** When true, each gaze result carries an annotated, enlarged eye crop. */
    var emitEyeCropForDisplay: Boolean = false

    /**
     * Classification supplies the eye-open probabilities, contours give tight eye crops and
     * landmarks are the crop fallback.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .build()
    )

    /**
     * Mean of left/right eye-open probabilities below this counts as "eyes closed".
     */
    private val eyeOpenThreshold = 0.35f

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // No detection task is started on this path, so the proxy must be closed here or the frame
        // would never be released.
        if (mediaImage == null) {
            imageProxy.close()
            onResult(GazeFrameResult(false, null, false, null, "カメラフレームを取得できません", false, null, lastKnownPointerNorm()))
            return
        }

        val rotation = imageProxy.imageInfo.rotationDegrees
        // The bitmap below is rotated by the same degrees, so its pixel coordinates match the
        // upright face coordinates ML Kit reports for this image.
        val image = InputImage.fromMediaImage(mediaImage, rotation)

        // Bitmap for eye crop analysis, turned upright like the face coordinates; null if conversion
        // fails
        val frameBitmap = runCatching {
            val raw = imageProxy.toBitmap()
            if (rotation == 0) raw
            else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(rotation.toFloat()) }, false)
        }.getOrNull()

        // The proxy is closed only in the complete listener, after success or failure, so the
        // media image stays valid while detection reads it.
        detector.process(image)
            .addOnSuccessListener { faces -> handleFaces(faces, frameBitmap) }
            .addOnFailureListener {
                // A detection failure is fed to the blink detector as eyes not visible, like a
                // frame with no face.
                val blink = blinkDetector.update(false)
                onResult(GazeFrameResult(false, null, blink, null, "顔検出処理でエラーが発生しました", false, null, lastKnownPointerNorm()))
            }
            .addOnCompleteListener { imageProxy.close() }
    }

    private fun handleFaces(faces: List<Face>, frameBitmap: Bitmap?) {
        if (faces.isEmpty()) {
            val blink = blinkDetector.update(false)
            onResult(GazeFrameResult(false, null, blink, null, null, false, null, lastKnownPointerNorm()))
            return
        }

        // The area is multiplied as Long so that large boxes cannot overflow Int. The list was
        // just checked non-empty, so maxByOrNull cannot return null here.
        val face = faces.maxByOrNull { it.boundingBox.width().toLong() * it.boundingBox.height() }!!

        val left = face.leftEyeOpenProbability
        val right = face.rightEyeOpenProbability
        // Eyes count as open when the mean probability reaches the threshold,
        // or when ML Kit reports no probability at all.
        val openness = if (left != null && right != null) (left + right) / 2f else null
        // Left 0.3 and right 0.5 average 0.4, which counts as visible. Left 0.2 and right 0.4
        // average 0.3, which counts as closed.
        val eyesVisible = openness == null || openness >= eyeOpenThreshold

        // The blink detector is updated exactly once on every path that follows.
        val blinkNow = blinkDetector.update(eyesVisible)

        // Without a bitmap no eye pixels can be read, so an open-eye frame is reported with no
        // gaze and the last pointer.
        if (!eyesVisible || frameBitmap == null) {
            onResult(GazeFrameResult(eyesVisible, null, blinkNow, null, null, false, null, lastKnownPointerNorm()))
            return
        }

        // --- Pupil tracking with per-eye landmark anchors ---
        val leftEyeLandmark  = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
        val rightEyeLandmark = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
        val leftEyeContour   = face.getContour(FaceContour.LEFT_EYE)
        val rightEyeContour  = face.getContour(FaceContour.RIGHT_EYE)
        val faceWidth        = face.boundingBox.width()

        // Contour-based crop is tighter; landmark-centered crop is fallback
        val detections = mutableListOf<PupilDetection>()
        // Each eye is handled separately, and a failed crop or failed pupil search just drops that
        // eye from the average.
        eyeCropRect(frameBitmap, leftEyeContour, leftEyeLandmark, faceWidth)?.let {
            analyzeEye(frameBitmap, it)?.let(detections::add)
        }
        eyeCropRect(frameBitmap, rightEyeContour, rightEyeLandmark, faceWidth)?.let {
            analyzeEye(frameBitmap, it)?.let(detections::add)
        }

        if (detections.isEmpty()) {
            // Eyes open but no pupil found: keep the cursor where it was.
            onResult(GazeFrameResult(true, null, blinkNow, null, null, false, null, lastKnownPointerNorm()))
            return
        }

        val rawRelX = detections.map { it.relX }.average().toFloat()
        val rawRelY = detections.map { it.relY }.average().toFloat()

        // EMA smoothing
        val prev = smoothedRel
        // The first detection seeds the average directly, with no decay from zero.
        val (relX, relY) = if (prev == null) {
            rawRelX to rawRelY
        } else {
            val nx = prev.first  + smoothingAlpha * (rawRelX - prev.first)
            val ny = prev.second + smoothingAlpha * (rawRelY - prev.second)
            nx to ny
        }
        smoothedRel = relX to relY

        // The zone is computed from the smoothed offsets and then voted on again, so two layers of
        // smoothing apply.
        val rawZone = zoneEstimator.toZone(relX, relY)
        val zone = smoothZone(rawZone)

        val crop = if (emitEyeCropForDisplay) {
            // When both eyes were found, the first entry is the left eye.
            detections.firstOrNull()?.let { buildEyeCropBitmap(frameBitmap, it) }
        } else null

        val pointerNorm = zoneEstimator.toNormalized(relX, relY)

        onResult(GazeFrameResult(true, zone, blinkNow, relX to relY, null, true, crop, pointerNorm))
    }

    /**
     * The rules keep right at least left+2 and bottom at least top+2 inside the bitmap, so the
     * returned rect is never empty. Right and bottom are exclusive.
     */
    private fun eyeCropRect(
        bitmap: Bitmap,
        contour: FaceContour?,
        landmarkPos: PointF?,
        faceWidth: Int
    ): EyeRect? {
        // Try contour bounding box first (tightest fit)
        val pts = contour?.points
        if (!pts.isNullOrEmpty()) {
            val minX = pts.minOf { it.x }
            val maxX = pts.maxOf { it.x }
            val minY = pts.minOf { it.y }
            val maxY = pts.maxOf { it.y }
            val ew = maxX - minX
            val eh = maxY - minY
            // A contour 40 by 10 px wide gets padding of 12 px horizontally and 5.5 px vertically.
            // A contour no more than 1 px thick falls through to the landmark crop.
            if (ew > 1f && eh > 1f) {
                val padX = ew * 0.30f
                val padY = eh * 0.55f
                val left  = (minX - padX).toInt().coerceIn(0, bitmap.width - 2)
                val top   = (minY - padY).toInt().coerceIn(0, bitmap.height - 2)
                val right = (maxX + padX).toInt().coerceIn(left + 2, bitmap.width)
                val bot   = (maxY + padY).toInt().coerceIn(top + 2, bitmap.height)
                return EyeRect(left, top, right, bot)
            }
        }

        // Landmark-centered fixed-size crop as fallback
        if (landmarkPos != null) {
            // A 200 px wide face gives half = 24, so the crop is a 48 px square. Tiny faces still
            // get at least 16 px.
            val half  = (faceWidth * 0.12f).toInt().coerceAtLeast(8)
            val left  = (landmarkPos.x - half).toInt().coerceIn(0, bitmap.width - 2)
            val top   = (landmarkPos.y - half).toInt().coerceIn(0, bitmap.height - 2)
            val right = (landmarkPos.x + half).toInt().coerceIn(left + 2, bitmap.width)
            val bot   = (landmarkPos.y + half).toInt().coerceIn(top + 2, bitmap.height)
            return EyeRect(left, top, right, bot)
        }

        return null
    }

    private fun analyzeEye(bitmap: Bitmap, rect: EyeRect): PupilDetection? {
        val left   = rect.left
        val top    = rect.top
        val right  = rect.right
        val bottom = rect.bottom
        val w = right - left
        val h = bottom - top
        // Crops clamped against a frame edge can shrink to 2 or 3 px and are rejected here.
        if (w <= 3 || h <= 3) return null

        val total = w * h
        val luma = IntArray(total)
        var idx = 0
        for (y in top until bottom) {
            for (x in left until right) {
                val c = bitmap.getPixel(x, y)
                val r = (c shr 16) and 0xff
                val g = (c shr 8)  and 0xff
                val b =  c         and 0xff
                // The integer BT.601 luma weights keep the result in 0 to 255. The alpha byte of
                // the ARGB pixel is ignored.
                luma[idx++] = (r * 299 + g * 587 + b * 114) / 1000
            }
        }

        // Dark mask: use darkest 15% as pupil candidates
        val sorted = luma.sortedArray()
        // With 400 pixels the threshold is sorted[60]. Because pixels equal to it are included,
        // ties can push the mask above 15%.
        val darkThreshold = sorted[(sorted.size * 0.15f).toInt().coerceIn(0, sorted.size - 1)]
        val darkMask = BooleanArray(total) { luma[it] <= darkThreshold }

        // The pupil is taken as the largest 4-connected dark region, with no upper size limit.
        val pupilComp = largestComponent(darkMask, w, h, maxAreaFraction = null)
            ?: return null
        if (pupilComp.size < 4) return null

        // Each flat index is split into column i % w and row i / w, and the centroid is shifted
        // back to frame coordinates.
        val pupilX = left + (pupilComp.sumOf { (it % w).toDouble() } / pupilComp.size).toFloat()
        val pupilY = top  + (pupilComp.sumOf { (it / w).toDouble() } / pupilComp.size).toFloat()

        // --- Light-reflection (bright glint) detection inside the eye crop ---
        // Threshold: top 2% brightness, with an absolute floor of 195.
        val brightIdx = (sorted.size * 0.98f).toInt().coerceIn(0, sorted.size - 1)
        val brightThreshold = maxOf(sorted[brightIdx], 195)
        val brightMask = BooleanArray(total) { luma[it] >= brightThreshold }

        val glintComp = largestComponent(
            brightMask, w, h,
            maxAreaFraction = 0.10f
        )
        val maxGlint = total / 6

        val glintX: Float?
        val glintY: Float?
        if (glintComp != null && glintComp.size in 2..maxGlint) {
            // The glint must have at least 2 pixels. Components above 10% of the crop were already
            // discarded inside largestComponent.
            glintX = left + (glintComp.sumOf { (it % w).toDouble() } / glintComp.size).toFloat()
            glintY = top  + (glintComp.sumOf { (it / w).toDouble() } / glintComp.size).toFloat()
        } else {
            glintX = null; glintY = null
        }

        // Offsets are scaled by half the crop size: in a 40 px wide crop, a pupil 10 px right of
        // the reference gives relX 0.5. With a glint as reference, values can exceed ±1.
        val halfW = maxOf(w / 2f, 4f)
        val halfH = maxOf(h / 2f, 4f)

        // Reference = glint if available, else geometric centre of crop
        val refX = glintX ?: (left + w / 2f)
        val refY = glintY ?: (top  + h / 2f)

        val relX = (pupilX - refX) / halfW
        val relY = (pupilY - refY) / halfH

        return PupilDetection(relX, relY, left, top, right, bottom, pupilX, pupilY, glintX, glintY)
    }

    /**
     * Uses an explicit stack, so large regions cannot overflow the call stack. Pixels are marked
     * visited when pushed, so each pixel is handled once. Oversized components are still marked
     * visited but cannot win, ties keep the earlier component, and null means the mask had no true
     * pixels.
     */
    private fun largestComponent(
        mask: BooleanArray,
        w: Int, h: Int,
        maxAreaFraction: Float?
    ): List<Int>? {
        val visited = BooleanArray(mask.size)
        var best: List<Int>? = null
        for (start in mask.indices) {
            if (!mask[start] || visited[start]) continue
            val comp = mutableListOf<Int>()
            val stack = ArrayDeque<Int>()
            stack.addLast(start); visited[start] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast(); comp.add(i)
                val x = i % w
                val y = i / w
                if (x > 0)     { val n = i - 1; if (mask[n] && !visited[n]) { visited[n] = true; stack.addLast(n) } }
                if (x < w - 1) { val n = i + 1; if (mask[n] && !visited[n]) { visited[n] = true; stack.addLast(n) } }
                if (y > 0)     { val n = i - w; if (mask[n] && !visited[n]) { visited[n] = true; stack.addLast(n) } }
                if (y < h - 1) { val n = i + w; if (mask[n] && !visited[n]) { visited[n] = true; stack.addLast(n) } }
            }
            if (maxAreaFraction != null && comp.size > (mask.size * maxAreaFraction)) continue
            if (best == null || comp.size > best.size) best = comp
        }
        return best
    }

    private fun buildEyeCropBitmap(frameBitmap: Bitmap, d: PupilDetection): Bitmap? {
        return runCatching {
            val w = d.cropRight - d.cropLeft
            val h = d.cropBottom - d.cropTop
            // This return exits buildEyeCropBitmap itself, not just the runCatching block.
            if (w <= 0 || h <= 0) return null

            val crop = Bitmap.createBitmap(frameBitmap, d.cropLeft, d.cropTop, w, h)
            val dw = w * 6; val dh = h * 6
            // The copy makes the bitmap mutable so Canvas can draw on it. Any exception in this
            // block turns into a null crop.
            val scaled = Bitmap.createScaledBitmap(crop, dw, dh, true).copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(scaled)

            val pupilPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.RED; style = Paint.Style.STROKE; strokeWidth = 3f
            }
            // Frame coordinates are shifted into the crop and scaled by the same factor of 6 used
            // for dw and dh.
            val cx = (d.pupilX - d.cropLeft) * 6
            val cy = (d.pupilY - d.cropTop)  * 6
            canvas.drawCircle(cx, cy, 10f, pupilPaint)

            // Draw glint marker when detected
            if (d.glintX != null && d.glintY != null) {
                val glintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.CYAN; style = Paint.Style.STROKE; strokeWidth = 3f
                }
                val gx = (d.glintX - d.cropLeft) * 6
                val gy = (d.glintY - d.cropTop)  * 6
                canvas.drawCircle(gx, gy, 6f, glintPaint)
            }
            scaled
        }.getOrNull()
    }

    private fun smoothZone(zone: Pair<Int, Int>): Pair<Int, Int> {
        zoneHistory.addLast(zone)
        if (zoneHistory.size > historyLen) zoneHistory.removeFirst()
        // Counts keep first-seen order and maxByOrNull returns the first maximum. History
        // (0,0),(1,0),(1,0) yields (1,0), while three distinct zones yield the oldest one.
        return zoneHistory.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: zone
    }

    /** Pointer position from the last smoothed gaze, or null if no eye data yet. */
    private fun lastKnownPointerNorm(): Pair<Float, Float>? {
        // Returns null before any pupil has been detected.
        val (relX, relY) = smoothedRel ?: return null
        return zoneEstimator.toNormalized(relX, relY)
    }

    fun close() {
        detector.close()
    }

    private data class EyeRect(val left: Int, val top: Int, val right: Int, val bottom: Int)

    private data class PupilDetection(
        val relX: Float, val relY: Float,
        val cropLeft: Int, val cropTop: Int, val cropRight: Int, val cropBottom: Int,
        val pupilX: Float, val pupilY: Float,
        val glintX: Float?, val glintY: Float?
    )
}
