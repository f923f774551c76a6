/*
 * Runs a staged gaze calibration screen driven by camera frames that arrive through onGazeResult,
 * which stores the latest raw pupil position and detection flag and then dispatches by phase. The
 * environment check counts consecutive good frames, then five-point calibration places a dot and,
 * after a short wait, polls the stored position every 50 ms for about two seconds per point. The
 * pooled samples build the base mapping with zoneEstimator.setCalibration. A moving-dot pursuit
 * then pairs dot fractions with raw values per axis for refineFromPursuit, and the estimator's
 * ranges are saved before moving on to CommActivity.
 */
package org.ralvavia.gazecomm.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import org.ralvavia.gazecomm.core.GazeFrameResult
import org.ralvavia.gazecomm.gazecommapp.R

/**
 * キャリブレーション画面。
 *
 * 処理の流れ:
 * 1. ENV_CHECK  : 目と瞳が検出できている状態が一定フレーム続くまで待機
 * 2. CALIBRATING: 5点キャリブレーション。各点で [calibSampleDurationMs] の間サンプリングし、
 *    集めた瞳位置から基礎マッピングを作る
 * 3. PURSUIT    : ドットを動かし続け、その間の瞳位置と画面上のドット座標の対応を集めて
 *    zoneEstimator.refineFromPursuit で補正する
 * 4. DONE       : 結果を保存して CommActivity へ
 */
class CalibrationActivity : GazeCameraActivity() {

    /**
     * The phase decides what onGazeResult does with each frame, and pursuitTick stops itself once
     * the phase is no longer PURSUIT.
     */
    private enum class Phase { ENV_CHECK, CALIBRATING, PURSUIT, DONE }
    private var phase = Phase.ENV_CHECK

    /**
     * Every delay and polling loop is posted to this main-looper handler, so callbacks may touch
     * views, and onDestroy can cancel them all at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ---- 環境チェック ----
    private var stableGoodFrames = 0
    /**
     * Any failed check resets stableGoodFrames to zero, so these frames must come one after
     * another.
     */
    private val requiredStableFrames = 15 // この数だけ連続で検出できたら次へ進む

    // ---- キャリブレーション ----
    private data class CalibPoint(val label: String, val xFrac: Float, val yFrac: Float)

    private val calibPoints = listOf(
        CalibPoint("顔を動かさず、瞳を中央に向けてください", 0.5f, 0.5f),
        CalibPoint("顔を動かさず、瞳だけを右に動かしてください", 0.85f, 0.5f),
        CalibPoint("顔を動かさず、瞳だけを左に動かしてください", 0.15f, 0.5f),
        CalibPoint("顔を動かさず、瞳だけを上に動かしてください", 0.5f, 0.15f),
        CalibPoint("顔を動かさず、瞳だけを下に動かしてください", 0.5f, 0.85f)
    )

    /**
     * Index into calibPoints; it is advanced before the delayed check in finishPointCollection
     * decides between the next point and the pursuit phase.
     */
    private var pointIndex = 0
    /**
     * Pools the samples of all points with no per-point label; a point that yields nothing adds
     * nothing.
     */
    private val allSamples = mutableListOf<Pair<Float, Float>>()
    /**
     * Cleared by the sampling tick when its time runs out, and every tick returns at once if this
     * is false.
     */
    private var collecting = false
    private val localSamples = mutableListOf<Pair<Float, Float>>()

    // ---- 追従 ----
    // 中央→左端→右端→中央→上端→下端→中央 と往復する軌道。
    // 各区間を pursuitSegmentMs かけて線形補間で移動する。
    private val pursuitWaypoints = listOf(
        Pair(0.5f, 0.5f), Pair(0.12f, 0.5f), Pair(0.88f, 0.5f), Pair(0.5f, 0.5f),
        Pair(0.5f, 0.15f), Pair(0.5f, 0.85f), Pair(0.5f, 0.5f)
    )
    /**
     * Seven waypoints give six segments, so the pursuit lasts about 6 × 1100 = 6600 ms.
     */
    private val pursuitSegmentMs = 1100L
    private var pursuitStartTime = 0L
    /**
     * Each entry pairs the dot's screen fraction on one axis with the raw pupil value on the same
     * axis.
     */
    private val pursuitXSamples = mutableListOf<Pair<Float, Float>>()
    private val pursuitYSamples = mutableListOf<Pair<Float, Float>>()

    private val calibSampleDurationMs = 2000L

    private lateinit var instructionText: TextView
    private lateinit var statusText: TextView
    private lateinit var dot: View
    private lateinit var root: ViewGroup
    private lateinit var previewView: PreviewView
    private lateinit var eyeCloseupView: ImageView

    override val showDetectionWarningOverlay = false
    override val doubleBlinkMinimizeEnabled = false

    /**
     * Sampling loops read this on their own 50 ms timer instead of per frame, so one frame's value
     * can be recorded twice, and a null value adds no sample.
     */
    private var lastRawRel: Pair<Float, Float>? = null
    private var eyesDetectedNow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration)

        instructionText = findViewById(R.id.calib_instruction)
        statusText = findViewById(R.id.calib_status)
        dot = findViewById(R.id.calib_dot)
        root = findViewById(R.id.calib_root)
        previewView = findViewById(R.id.calib_preview)
        eyeCloseupView = findViewById(R.id.calib_eye_closeup)

        // 環境チェック中はカメラのプレビューをそのまま見せて、ユーザーが自分の顔が
        // 正しくカメラに映っているかを確認できるようにする。
        setPreviewView(previewView)
        dot.visibility = View.INVISIBLE

        showEnvCheckMessage("周囲の環境を確認しています", "カメラを準備しています...")
    }

    private fun showEnvCheckMessage(instruction: String, status: String) {
        instructionText.text = instruction
        statusText.text = status
    }

    private fun updateEnvCheck(result: GazeFrameResult) {
        if (!cameraOk) {
            stableGoodFrames = 0
            // The camera error text is cut to 40 characters so the status line stays short.
            showEnvCheckMessage("周囲の環境を確認しています", "カメラを準備しています... (${lastCameraError.take(40)})")
            return
        }
        if (!result.eyesDetected) {
            stableGoodFrames = 0
            showEnvCheckMessage("周囲の環境を確認しています", "⚠ 顔・目を検出できません。明るい場所で、カメラに顔を正面から近づけてください")
            return
        }
        if (!result.pupilFound) {
            stableGoodFrames = 0
            showEnvCheckMessage("周囲の環境を確認しています", "⚠ 瞳の位置をうまく検出できません。カメラとの距離や角度を調整してください")
            return
        }

        stableGoodFrames++
        showEnvCheckMessage("認識できています", "このまま動かずお待ちください... (${stableGoodFrames}/${requiredStableFrames})")

        // startCalibrationPhase changes the phase, so later frames stop reaching this method.
        if (stableGoodFrames >= requiredStableFrames) {
            startCalibrationPhase()
        }
    }

    private fun startCalibrationPhase() {
        phase = Phase.CALIBRATING
        // Turns on the eye crop bitmaps that onGazeResult shows during calibration and pursuit;
        // finalizeCalibration turns them off again.
        gazeAnalyzer.emitEyeCropForDisplay = true

        // プレビューは以降使わないため非表示(眼球アップのみ表示)
        previewView.visibility = View.GONE
        eyeCloseupView.visibility = View.VISIBLE
        dot.visibility = View.VISIBLE
        dot.background = ContextCompat.getDrawable(this, R.drawable.calib_dot)
        pointIndex = 0
        allSamples.clear()

        setCurrentPoint()
    }

    private fun setCurrentPoint() {
        val pt = calibPoints[pointIndex]
        instructionText.text = "${pt.label} (${pointIndex + 1}/${calibPoints.size})"
        statusText.text = "頭は正面を向けたまま動かさず、眼球(瞳)だけを動かしてください"
        positionDot(pt.xFrac, pt.yFrac)

        localSamples.clear()
        // The 1200 ms pause gives the user time to fix on the new dot before sampling starts.
        handler.postDelayed({ startSampling() }, 1200) // 注視待ち
    }

    private fun positionDot(xFrac: Float, yFrac: Float) {
        // Posting to root waits for layout so the width and height are real; the dimension
        // resource is used while the dot still has zero width.
        root.post {
            val w = root.width
            val h = root.height
            val dotSize = dot.width.takeIf { it > 0 } ?: resources.getDimensionPixelSize(R.dimen.calib_dot_size)
            // The dot is centred on the fraction: with a width of 1080, a dot of 60 px and xFrac
            // 0.85, x = 918 − 30 = 888.
            dot.x = w * xFrac - dotSize / 2f
            dot.y = h * yFrac - dotSize / 2f
        }
    }

    private fun startSampling() {
        statusText.text = "計測中...頭を動かさず、瞳の位置を保ってください"
        collecting = true
        val start = System.currentTimeMillis()

        val tick = object : Runnable {
            override fun run() {
                if (!collecting) return
                lastRawRel?.let { localSamples.add(it) }
                // The loop ends on the first tick after 2000 ms, giving roughly 40 polls per
                // point.
                if (System.currentTimeMillis() - start > calibSampleDurationMs) {
                    collecting = false
                    finishPointCollection()
                } else {
                    handler.postDelayed(this, 50)
                }
            }
        }
        handler.post(tick)
    }

    private fun finishPointCollection() {
        allSamples.addAll(localSamples)
        // 各キャリブ点で実際に何サンプル取れたかを表示(0の場合はその原因も示す)
        statusText.text = if (localSamples.isEmpty()) {
            val reason = if (!cameraOk) {
                "カメラ映像を取得できていません (${lastCameraError.take(40)})"
            } else if (!eyesDetectedNow) {
                "顔/目を検出できていません(カメラに顔を向けて明るい場所で再度お試しください)"
            } else {
                "原因不明(瞳孔検出に失敗している可能性があります)"
            }
            "⚠ 0サンプル! $reason"
        } else {
            "記録完了 (${localSamples.size}サンプル)"
        }

        // The 1400 ms delay leaves the sample count on screen before the next point or the pursuit
        // begins.
        pointIndex++
        handler.postDelayed({
            if (pointIndex < calibPoints.size) {
                setCurrentPoint()
            } else {
                // 5点キャリブレーション完了 → いったん基礎マッピングを作る
                gazeAnalyzer.zoneEstimator.setCalibration(allSamples)

                // 基礎キャリブ完了後にそのまま追従フェーズへ
                startPursuitPhase()
            }
        }, 1400)
    }

    private fun startPursuitPhase() {
        phase = Phase.PURSUIT
        dot.background = ContextCompat.getDrawable(this, R.drawable.pursuit_dot)
        instructionText.text = "動く青い点を目で追ってください"
        statusText.text = "最終補正中..."

        pursuitXSamples.clear()
        pursuitYSamples.clear()
        pursuitStartTime = System.currentTimeMillis()

        handler.post(pursuitTick)
    }

    private val pursuitTick = object : Runnable {
        override fun run() {
            if (phase != Phase.PURSUIT) return
            val elapsed = System.currentTimeMillis() - pursuitStartTime
            // The segment index comes from integer division of the elapsed time, and the pursuit
            // ends once it passes the last segment.
            val totalSegments = pursuitWaypoints.size - 1
            val segmentIndex = (elapsed / pursuitSegmentMs).toInt()

            if (segmentIndex >= totalSegments) {
                finishPursuitPhase()
                return
            }

            // For example, at an elapsed time of 2750 ms the segment is 2 (0.88, 0.5 → 0.5, 0.5)
            // and t = 550 / 1100 = 0.5, so curX = 0.88 − 0.38 × 0.5 = 0.69.
            val t = ((elapsed % pursuitSegmentMs).toFloat() / pursuitSegmentMs).coerceIn(0f, 1f)
            val (x0, y0) = pursuitWaypoints[segmentIndex]
            val (x1, y1) = pursuitWaypoints[segmentIndex + 1]
            val curX = x0 + (x1 - x0) * t
            val curY = y0 + (y1 - y0) * t
            positionDot(curX, curY)

            lastRawRel?.let { (rx, ry) ->
                pursuitXSamples.add(Pair(curX, rx))
                pursuitYSamples.add(Pair(curY, ry))
            }

            handler.postDelayed(this, 50)
        }
    }

    private fun finishPursuitPhase() {
        // If this returns false, the mapping from the five-point step stays in place, and the
        // status text reports that.
        val refined = gazeAnalyzer.zoneEstimator.refineFromPursuit(pursuitXSamples, pursuitYSamples)
        statusText.text = if (refined)
            "最終補正が完了しました(${pursuitXSamples.size}サンプル)"
        else "最終補正は見送りました(5点キャリブレーションの結果を使用します)"
        finalizeCalibration()
    }

    private fun finalizeCalibration() {
        // The DONE phase makes onGazeResult ignore further frames.
        phase = Phase.DONE

        // キャリブレーション結果を保存する
        val est = gazeAnalyzer.zoneEstimator
        // Saves the four ranges as they stand after setCalibration and any pursuit refinement.
        app.dataStore.saveCalibration(est.xMin, est.xMax, est.yMin, est.yMax)

        gazeAnalyzer.emitEyeCropForDisplay = false
        instructionText.text = "キャリブレーション完了!"
        dot.visibility = View.INVISIBLE

        // Moving on is delayed by 1200 ms so the completion text can be seen, and finish removes
        // this screen from the back stack.
        handler.postDelayed({
            startActivity(Intent(this, CommActivity::class.java))
            finish()
        }, 1200)
    }

    override fun onGazeResult(result: GazeFrameResult) {
        eyesDetectedNow = result.eyesDetected
        // These are updated on every frame in every phase, because the sampling loops and the
        // zero-sample reason read them.
        lastRawRel = result.rawRel

        when (phase) {
            Phase.ENV_CHECK -> updateEnvCheck(result)
            // キャリブレーション中はカメラ映像の代わりに眼球部分の切り出し画像を表示する
            Phase.CALIBRATING, Phase.PURSUIT -> {
                result.eyeCropBitmap?.let { eyeCloseupView.setImageBitmap(it) }
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        // Cancels pending sampling ticks, the pursuit loop and the delayed navigation so none of
        // them runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
