package org.ralvavia.gazecomm.core

/**
 * Reports a blink once, on the frame where the eyes open again after a short closure. A closure
 * longer than maxClosedFrames, such as a lost face, is not a blink.
 */
class BlinkDetector(private val maxClosedFrames: Int = 8) {
    private var closedFrames = 0

    fun update(eyesVisible: Boolean): Boolean {
        if (!eyesVisible) {
            closedFrames++
            return false
        }
        val blinked = closedFrames in 1..maxClosedFrames
        closedFrames = 0
        return blinked
    }
}
