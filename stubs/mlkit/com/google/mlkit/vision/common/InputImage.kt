// Stand-in for ML Kit's InputImage, which no registry here serves: only what GazeAnalyzer calls.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
