package org.ralvavia.gazecomm

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CalibrationActivity
import org.ralvavia.gazecomm.ui.CommActivity
import org.ralvavia.gazecomm.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Jobs 2, 3 and 4: camera frames of a drawn face drive calibration, the pointer and blinks. The ui
 * package is instrumented so that its System.currentTimeMillis follows the looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.ralvavia.gazecomm.ui"])
class GazeInputTest {
    // Animations advance only with the clock, as frames do; unpaused, each idle() runs them to their end.
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    @After fun resumeFrames() = ShadowChoreographer.setPaused(false)

    @Test
    fun calibrationSamplesDotsAndPursuitSavesBoundsAndOpensComm() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calib = Robolectric.buildActivity(CalibrationActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val root = calib.findViewById<View>(R.id.calib_root)!!
        val dot = calib.findViewById<View>(R.id.calib_dot)!!
        // The pupil follows the dot (the centre while it is hidden), 20 px from screen edge to edge.
        for (step in 0 until 800) {
            if (calib.isFinishing) break
            val shown = dot.visibility == View.VISIBLE
            val gx = if (shown) (dot.x + dot.width / 2f) / root.width - 0.5f else 0f
            val gy = if (shown) (dot.y + dot.height / 2f) / root.height - 0.5f else 0f
            calib.feed(faceFrame(gx * 20, gy * 20))
        }
        val status = calib.findViewById<TextView>(R.id.calib_status)!!.text.toString()
        assertTrue(status, status.startsWith("最終補正が完了しました"))
        val next = shadowOf(calib).nextStartedActivity
        assertEquals(CommActivity::class.java.name, next.component!!.className)

        val est = calib.analyzer.zoneEstimator
        val bounds = listOf(est.xMin, est.xMax, est.yMin, est.yMax)
        val saved = JSONObject(File(calib.filesDir, "app_data.json").readText()).getJSONObject("calibration")
        assertTrue(saved.getBoolean("calibrated"))
        assertEquals(bounds, listOf("x_min", "x_max", "y_min", "y_max").map { saved.getDouble(it).toFloat() })
        // The refit stretches the pupil's ±0.4 on the dot's path (0.12..0.88) to the screen edges.
        assertTrue(bounds.toString(), est.xMin < -0.45f && est.xMax > 0.45f && est.yMin < -0.45f && est.yMax > 0.45f)

        val restored = Robolectric.buildActivity(CommActivity::class.java, next).setup().get().analyzer.zoneEstimator
        assertTrue(restored.calibrated)
        assertEquals(bounds, listOf(restored.xMin, restored.xMax, restored.yMin, restored.yMax))
    }

    @Test
    fun pointerMovesToTheGazedCellWhichIsHighlightedAndNamed() {
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        val content = comm.findViewById<ViewGroup>(android.R.id.content)!!
        val preview = comm.findViewById<TextView>(R.id.comm_preview_text)!!
        val tr = comm.findViewById<TextView>(R.id.cell_tr)!!
        val bl = comm.findViewById<TextView>(R.id.cell_bl)!!
        fun lit(v: View) = (v.background as ColorDrawable).color == 0xFFE6B31A.toInt()

        comm.feed(faceFrame(4f, -3f)) // up and right
        val pointer = (0 until content.childCount).map(content::getChildAt).single { it.elevation == 999f }
        assertEquals(View.VISIBLE, pointer.visibility)
        assertTrue(pointer.x > content.width / 2 && pointer.y < content.height / 2)
        assertTrue(lit(tr))
        assertEquals("注視中の項目: ${tr.text}", preview.text.toString())

        // Down and left: the smoothed gaze follows in a few frames, the pointer glides after it.
        repeat(6) { comm.feed(faceFrame(-4f, 3f)) }
        idleMs(300)
        assertTrue(pointer.x < content.width / 2 && pointer.y > content.height / 2)
        assertTrue(lit(bl))
        assertFalse(lit(tr))
        assertEquals("注視中の項目: ${bl.text}", preview.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy bitmaps lose their pixels when turned
    fun portraitFrameIsReadUpright() {
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        comm.feed(faceFrame(4f, -3f, portrait = true)) // up and right
        val tr = comm.findViewById<TextView>(R.id.cell_tr)!!
        assertEquals("注視中の項目: ${tr.text}", comm.findViewById<TextView>(R.id.comm_preview_text)!!.text.toString())
    }

    @Test
    fun oneBlinkSelectsAfter480msTwoBlinksMinimizeExceptInCalibration() {
        val comm = Robolectric.buildActivity(CommActivity::class.java).setup().get()
        val status = comm.findViewById<TextView>(R.id.comm_status_text)!!
        val open = faceFrame(-4f, -3f) // up and left: あ行, then あ
        val closed = faceFrame(open = false)
        comm.feed(open); comm.feed(closed); comm.feed(open)
        idleMs(380) // 430 ms after the blink frame
        assertTrue(status.text.contains("グループ選択"))
        idleMs(100)
        assertTrue(status.text.contains("文字選択(あ行)"))

        // The second blink comes 100 ms after the first: the task goes back, nothing is selected.
        repeat(2) { comm.feed(closed); comm.feed(open) }
        assertTrue(shadowOf(comm).isTaskMovedToBack)
        idleMs(1000)
        assertTrue(status.text.contains("文字選択(あ行)"))
        assertEquals("", (comm.application as GazeCommApplication).messageBuffer)

        val calib = Robolectric.buildActivity(CalibrationActivity::class.java).setup().get()
        repeat(2) { calib.feed(closed); calib.feed(open) }
        assertFalse(shadowOf(calib).isTaskMovedToBack)
    }
}
