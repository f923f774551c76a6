/*
 * Starts MainActivity, follows it to CalibrationActivity, grants the camera request and waits for
 * the status to report that the camera failed to start, since Robolectric has no camera. Along the
 * way it prints the route and every visible text on the calibration screen.
 */
package org.ralvavia.gazecomm

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CalibrationActivity
import org.ralvavia.gazecomm.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1, and the README's start command: it prints the screen the launcher reaches. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Collects visible, non-blank texts depth first; a view that is not VISIBLE hides its whole
     * subtree.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherOpensCalibrationAndAsksForTheCamera() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity finishes after starting calibration.
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CalibrationActivity::class.java.name, next.component!!.className)

        val calib = Robolectric.buildActivity(CalibrationActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(calib).lastRequestedPermission.requestedPermissions[0])
        // A result of 0 is PERMISSION_GRANTED for the camera.
        calib.onRequestPermissionsResult(
            shadowOf(calib).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        val statusView = calib.findViewById<TextView>(R.id.calib_status)
        // CameraX looks for a camera on its own threads; Robolectric has none to give.
        for (i in 0 until 100) {
            // Polls up to 100 times, 50 ms apart, idling the main looper so that posted status
            // updates land.
            if (statusView.text.contains("カメラの起動に失敗しました")) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val status = statusView.text.toString()
        println("${main.javaClass.simpleName} -> ${calib.javaClass.simpleName}")
        // Prints the visible texts of the calibration screen in layout order.
        texts(calib.window.decorView).forEach { println("  $it") }
        assertTrue(status, status.contains("カメラの起動に失敗しました"))
    }
}
