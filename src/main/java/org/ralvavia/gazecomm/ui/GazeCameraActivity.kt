/*
 * Base activity for gaze-driven screens. It runs the front camera through a shared GazeAnalyzer,
 * draws a moving gaze pointer and a full-screen detection warning, and turns blinks into
 * single-blink or double-blink actions. Frames are analysed on a single background executor. Each
 * result is then posted to the UI thread, which updates the pointer and overlay, feeds the blink
 * timer, and finally calls the subclass's onGazeResult. Permission refusal and camera start
 * failure build a synthetic result that carries the error text and go down the same overlay and
 * onGazeResult path, so subclasses see one stream of results.
 */
package org.ralvavia.gazecomm.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.ralvavia.gazecomm.core.GazeAnalyzer
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.core.GazeFrameResult
import org.ralvavia.gazecomm.gazecommapp.R

abstract class GazeCameraActivity : AppCompatActivity() {

    protected val app: GazeCommApplication
        get() = application as GazeCommApplication

    /**
     * Created in onCreate, so subclasses can use it from their own onCreate only after calling
     * super.
     */
    protected lateinit var gazeAnalyzer: GazeAnalyzer
        private set
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null

    // --- ポインタ表示 ---
    private var pointerView: View? = null
    /**
     * Subclasses override this to suppress creation of the pointer view. When it is false,
     * updatePointerPosition returns at once because pointerView stays null.
     */
    protected open val gazePointerEnabled: Boolean = true

    protected open val showDetectionWarningOverlay: Boolean = true

    // --- カメラ状態フラグ ---
    protected var cameraOk: Boolean = false
        /**
         * Also set to true by the analyzer callback on every frame. Once frames arrive, the
         * overlay stops showing the camera-preparing message.
         */
        private set
    protected var lastCameraError: String = ""
        private set
    private var warningOverlay: FrameLayout? = null
    private var warningText: TextView? = null

    // --- プレビュー設定 ---
    private var previewView: PreviewView? = null

    // --- ダブルまばたき最小化 ---
    protected open val doubleBlinkMinimizeEnabled: Boolean = true
    /**
     * Non-null only while a first blink is waiting out the double-blink window. Its presence is
     * what marks the next blink as the second of a pair.
     */
    private var pendingSingleBlink: Runnable? = null
    private val blinkHandler = Handler(Looper.getMainLooper())

    /**
     * Must be called before onStart starts the camera for a Preview to be bound. Otherwise only
     * the analysis use case is bound.
     */
    protected fun setPreviewView(view: PreviewView) {
        this.previewView = view
    }

    private val doubleBlinkWindowMs = 480L

    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Permission was granted from the dialog, so the camera starts here rather than in
                // onStart.
                startCamera()
            } else {
                cameraOk = false
                lastCameraError = "カメラ権限が許可されていません"
                Toast.makeText(this, "カメラ権限が必要です", Toast.LENGTH_LONG).show()
                // Builds a no-detection result carrying the error text, so the overlay and
                // subclass react just as they would to a camera failure.
                val r = GazeFrameResult(false, null, false, null, lastCameraError)
                ensureWarningOverlay()
                updateWarningOverlay(r)
                onGazeResult(r)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // The callback runs on cameraExecutor, so all view work is wrapped in runOnUiThread.
        gazeAnalyzer = GazeAnalyzer(2, 2) { result ->
            cameraOk = true
            result.cameraError?.let { lastCameraError = it }
            runOnUiThread {
                ensurePointerView()
                ensureWarningOverlay()
                updatePointerPosition(result.pointerNorm)
                updateWarningOverlay(result)

                if (result.blinked) {
                    handleBlinkEvent(result.pointerNorm)
                }

                onGazeResult(result)
            }
        }
        // Restores saved calibration bounds so the zone estimator does not start uncalibrated on
        // every screen.
        val calib = app.dataStore.getCalibration()
        if (calib.calibrated) {
            gazeAnalyzer.zoneEstimator.restoreCalibration(
                calib.xMin, calib.xMax, calib.yMin, calib.yMax
            )
        }
    }

    /**
     * Decides single versus double blink on the main thread with a 480 ms window. For blinks at 0
     * ms and 300 ms, the second blink cancels the pending runnable and minimises, and no single
     * blink fires. For blinks at 0 ms and 600 ms, a single blink is confirmed at 480 ms and the
     * second blink opens a new window. When doubleBlinkMinimizeEnabled is false, the second blink
     * of a pair triggers neither action.
     */
    private fun handleBlinkEvent(pointerNormAtBlink: Pair<Float, Float>?) {
        val pending = pendingSingleBlink
        if (pending != null) {
            blinkHandler.removeCallbacks(pending)
            pendingSingleBlink = null
            if (doubleBlinkMinimizeEnabled) onDoubleBlinkMinimize()
            return
        }
        val confirmSingle = Runnable {
            pendingSingleBlink = null
            // Passes the pointer position captured at the first blink, not the position when the
            // window closes.
            onSingleBlinkConfirmed(pointerNormAtBlink)
        }
        pendingSingleBlink = confirmSingle
        blinkHandler.postDelayed(confirmSingle, doubleBlinkWindowMs)
    }

    protected open fun onSingleBlinkConfirmed(pointerNormAtBlink: Pair<Float, Float>?) {}

    protected open fun onDoubleBlinkMinimize() {
        moveTaskToBack(true)
    }

    protected abstract fun onGazeResult(result: GazeFrameResult)

    // -----------------------------------------------------------------------
    // ポインタ表示
    // -----------------------------------------------------------------------

    private fun ensurePointerView() {
        if (!gazePointerEnabled || pointerView != null) return
        val contentRoot = findViewById<ViewGroup>(android.R.id.content)
        // The pointer is 22 dp square, for example 66 px at density 3.
        val sizePx = (22 * resources.displayMetrics.density).toInt()
        pointerView = View(this).apply {
            layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
            background = ContextCompat.getDrawable(context, R.drawable.gaze_pointer)
            // Elevation 999 keeps the pointer above the warning overlay, which uses 998.
            elevation = 999f
            visibility = View.INVISIBLE
        }
        contentRoot.addView(pointerView)
    }

    private fun updatePointerPosition(norm: Pair<Float, Float>?) {
        val ptr  = pointerView ?: return
        val root = ptr.parent as? ViewGroup ?: return
        if (norm == null) {
            ptr.animate().cancel()
            ptr.visibility = View.INVISIBLE
            return
        }
        val w = root.width; val h = root.height
        // Before layout the root has zero size, so the frame is skipped rather than placing the
        // pointer at 0,0.
        if (w == 0 || h == 0) return
        val ptrSz = if (ptr.width > 0) ptr.width else (22 * resources.displayMetrics.density).toInt()
        // Centres the pointer on the gaze point and clamps it inside the root. With w = 1080 and
        // ptrSz = 66, norm 0.5 gives 507, and norm 1.0 gives 1047, clamped to 1014.
        val targetX = (norm.first  * w - ptrSz / 2f).coerceIn(0f, (w - ptrSz).toFloat())
        val targetY = (norm.second * h - ptrSz / 2f).coerceIn(0f, (h - ptrSz).toFloat())
        // On first appearance the pointer jumps straight to the target. After that it glides there
        // over 260 ms, and each new frame restarts the animation.
        if (ptr.visibility != View.VISIBLE) {
            ptr.x = targetX; ptr.y = targetY
            ptr.visibility = View.VISIBLE
        } else {
            ptr.animate().x(targetX).y(targetY).setDuration(260)
                .setInterpolator(LinearInterpolator()).start()
        }
    }

    // -----------------------------------------------------------------------
    // 警告オーバーレイ（カメラ・顔・瞳の検出状態を常時表示）
    // -----------------------------------------------------------------------

    private fun ensureWarningOverlay() {
        if (!showDetectionWarningOverlay || warningOverlay != null) return
        val root = findViewById<ViewGroup>(android.R.id.content)

        val tv = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity  = Gravity.CENTER
            setPadding(48, 48, 48, 48)
        }

        val overlay = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xEE1A0D0D.toInt())
            elevation  = 998f
            visibility = View.GONE
        }
        overlay.addView(tv, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        root.addView(overlay)
        warningOverlay = overlay
        warningText    = tv
    }

    private fun updateWarningOverlay(result: GazeFrameResult) {
        val overlay = warningOverlay ?: return
        val tv      = warningText    ?: return

        // Checks run in priority order: camera state first, then face and eyes, then pupil. Only a
        // fully successful frame hides the overlay.
        val msg = when {
            !cameraOk ->
                "カメラを準備しています...\n$lastCameraError"
            !result.eyesDetected ->
                "⚠ 顔・目を検出できません\n\n明るい場所で、カメラに顔を正面から近づけてください"
            !result.pupilFound ->
                "⚠ 瞳の位置を検出できません\n\nカメラとの距離や角度を調整してください"
            else -> null
        }

        if (msg == null) {
            overlay.visibility = View.GONE
        } else {
            tv.text = msg
            overlay.visibility = View.VISIBLE
        }
    }

    // -----------------------------------------------------------------------
    // ライフサイクル
    // -----------------------------------------------------------------------

    override fun onStart() {
        super.onStart()
        // Checked on every start, so permission revoked while stopped is asked for again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera while the screen is not visible. onStart binds it again through
        // startCamera.
        cameraProvider?.unbindAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending single-blink confirmation so it cannot fire after the activity is
        // gone.
        blinkHandler.removeCallbacksAndMessages(null)
        gazeAnalyzer.close()
        cameraExecutor.shutdown()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the catch block can touch views directly.
        future.addListener({
            try {
                val provider = future.get()
                cameraProvider = provider

                val analysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(480, 640))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(cameraExecutor, gazeAnalyzer)

                val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                // Clears earlier bindings so a restart after onStop does not bind the use cases
                // twice.
                provider.unbindAll()

                val pv = previewView
                if (pv != null) {
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(pv.surfaceProvider)
                    provider.bindToLifecycle(this, selector, analysis, preview)
                } else {
                    provider.bindToLifecycle(this, selector, analysis)
                }
                cameraOk = true
            } catch (e: Exception) {
                cameraOk = false
                lastCameraError = "カメラの起動に失敗しました: ${e.message}"
                val r = GazeFrameResult(false, null, false, null, lastCameraError)
                ensureWarningOverlay()
                updateWarningOverlay(r)
                onGazeResult(r)
            }
        }, ContextCompat.getMainExecutor(this))
    }
}
