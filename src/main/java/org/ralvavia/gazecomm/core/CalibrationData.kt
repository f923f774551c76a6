package org.ralvavia.gazecomm.core

/**
 * Saved gaze bounds; they are restored only when calibrated is true.
 */
data class CalibrationData(
    val calibrated: Boolean,
    val xMin: Float,
    val xMax: Float,
    val yMin: Float,
    val yMax: Float,
)
