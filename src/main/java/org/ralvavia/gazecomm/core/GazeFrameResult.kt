package org.ralvavia.gazecomm.core

import android.graphics.Bitmap

/**
 * Only the first four fields are required. The rest default to no error, no pupil, no crop and no
 * pointer.
 */
data class GazeFrameResult(
    val eyesDetected:   Boolean,
    val zone:           Pair<Int, Int>?,  // null = inconclusive / closed eyes
    val blinked:        Boolean,          // true = simultaneous both-eye close detected
    val rawRel:         Pair<Float,Float>?,
    val cameraError:    String? = null,
    val pupilFound:     Boolean = false,
    val eyeCropBitmap:  Bitmap? = null,
    val pointerNorm:    Pair<Float,Float>? = null  // 視線・頭部ベクトルから伸ばした指先位置 (0..1)
)
