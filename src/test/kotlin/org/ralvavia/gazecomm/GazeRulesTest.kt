package org.ralvavia.gazecomm

import android.os.Looper
import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.core.BlinkDetector
import org.ralvavia.gazecomm.core.GazeAnalyzer
import org.ralvavia.gazecomm.core.GazeFrameResult
import org.ralvavia.gazecomm.core.GazeZoneEstimator
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules jobs 2-4 rest on: blink detection, pupil measurement and the gaze-to-screen mapping. */
@RunWith(RobolectricTestRunner::class)
class GazeRulesTest {
    private fun bounds(z: GazeZoneEstimator) = listOf(z.xMin, z.xMax, z.yMin, z.yMax)

    @Test
    fun blinkIsReportedOnceWhenEyesReopenAfterOneToEightClosedFrames() {
        val d = BlinkDetector()
        assertFalse(d.update(true))
        assertFalse(d.update(false))
        assertTrue(d.update(true))
        assertFalse(d.update(true))
        repeat(8) { d.update(false) }
        assertTrue(d.update(true))
        repeat(9) { d.update(false) } // a lost face, not a blink
        assertFalse(d.update(true))
    }

    @Test
    fun calibrationSpansComeFromTheSamplesUnlessTheEyesBarelyMoved() {
        val z = GazeZoneEstimator()
        z.setCalibration(emptyList())
        assertFalse(z.calibrated)
        z.setCalibration(listOf(-0.4f to 0.1f, 0.2f to -0.2f, 0f to 0.3f))
        assertTrue(z.calibrated)
        assertEquals(listOf(-0.4f, 0.2f, -0.2f, 0.3f), bounds(z))
        assertEquals(0.5f to 0.5f, z.toNormalized(-0.1f, 0.05f))
        assertEquals(1f to 0f, z.toNormalized(1f, -1f))
        assertEquals(1 to 0, z.toZone(0.2f, 0.04f))
        z.setCalibration(listOf(0.1f to 0.1f, 0.14f to 0.14f))
        assertEquals(listOf(-0.30f, 0.30f, -0.25f, 0.25f), bounds(z))
    }

    @Test
    fun pursuitRefitMapsTheFittedPupilRangeToTheEdgesOrKeepsTheBounds() {
        val z = GazeZoneEstimator()
        // (dot position, pupil): x rises 0.8 across the screen, y falls 0.6.
        val xs = (0..19).map { it / 19f to (it / 19f - 0.5f) * 0.8f }
        val ys = (0..19).map { it / 19f to (0.5f - it / 19f) * 0.6f }
        assertTrue(z.refineFromPursuit(xs, ys))
        listOf(-0.4f, 0.4f, -0.3f, 0.3f).zip(bounds(z)).forEach { (e, a) -> assertEquals(e, a, 1e-4f) }
        val kept = bounds(z)
        assertFalse(z.refineFromPursuit(xs.drop(1), ys)) // under 20 samples
        assertFalse(z.refineFromPursuit(xs.map { it.first to 0.1f }, ys)) // the pupil never moved
        assertFalse(z.refineFromPursuit(xs.map { 0.5f to it.second }, ys)) // the dot never moved
        assertFalse(z.refineFromPursuit(xs.map { it.first to it.second * 0.03f }, ys)) // span 0.024
        assertEquals(kept, bounds(z))
    }

    @Test
    fun analyzerMeasuresThePupilFromTheCropCentreOrGlintAndSmoothsIt() {
        val results = mutableListOf<GazeFrameResult>()
        val a = GazeAnalyzer(2, 2) { results += it }
        fun GazeAnalyzer.see(f: ImageProxy) = analyze(f).let { shadowOf(Looper.getMainLooper()).idle(); results.last() }

        // In units of the 19 px crop half-size: (5.7, -3.8) px is (0.3, -0.2).
        val first = a.see(faceFrame(5.7f, -3.8f))
        assertTrue(first.eyesDetected && first.pupilFound)
        val (rx, ry) = first.rawRel!!
        assertEquals(0.3f, rx, 0.02f)
        assertEquals(-0.2f, ry, 0.02f)
        // Each later frame moves 35 % of the way: 0.3 + 0.35 * (-0.3 - 0.3).
        val second = a.see(faceFrame(-5.7f, -3.8f))
        assertEquals(0.09f, second.rawRel!!.first, 0.02f)
        val closed = a.see(faceFrame(open = false))
        assertFalse(closed.eyesDetected || closed.pupilFound)
        assertEquals(second.pointerNorm, closed.pointerNorm)

        // A glint 7.5 px right of the crop centre is the reference instead: (-4 - 7.5) / 19.
        assertEquals(-0.605f, GazeAnalyzer(2, 2) { results += it }.see(faceFrame(-4f, glintDx = 7)).rawRel!!.first, 0.02f)

        val noImage = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, _, _ -> null }
        a.analyze(noImage as ImageProxy)
        assertEquals("カメラフレームを取得できません", results.last().cameraError)
        assertNull(results.last().rawRel)
    }
}
