/*
 * Converts relative gaze offsets into 0..1 coordinates and a grid cell using a stored x/y range.
 * The range starts at fixed defaults and is replaced by setCalibration from the sample extremes,
 * by restoreCalibration with given values, or by refineFromPursuit from a per-axis least-squares
 * fit; toNormalized and toZone read whichever range is current.
 */
package org.ralvavia.gazecomm.core

import kotlin.math.max

class GazeZoneEstimator(private val zoneCols: Int = 2, private val zoneRows: Int = 2) {
    var xMin = -0.35f; private set
    var xMax = 0.35f; private set
    var yMin = -0.30f; private set
    var yMax = 0.30f; private set
    var calibrated = false; private set

    fun setCalibration(samples: List<Pair<Float, Float>>) {
        if (samples.isEmpty()) return
        val xs = samples.map { it.first }; val ys = samples.map { it.second }
        var mnX = xs.min(); var mxX = xs.max(); var mnY = ys.min(); var mxY = ys.max()
        // An axis spanning under 0.05 falls back to fixed bounds, so a near-constant axis cannot
        // produce a tiny divisor in toNormalized.
        if (mxX - mnX < 0.05f) { mnX = -0.30f; mxX = 0.30f }
        if (mxY - mnY < 0.05f) { mnY = -0.25f; mxY = 0.25f }
        xMin = mnX; xMax = mxX; yMin = mnY; yMax = mxY
        calibrated = true
    }

    /** 保存済みキャリブレーション値を直接セット（再起動時の復元用） */
    fun restoreCalibration(xMin: Float, xMax: Float, yMin: Float, yMax: Float) {
        this.xMin = xMin; this.xMax = xMax; this.yMin = yMin; this.yMax = yMax
        calibrated = true
    }

    /**
     * Pursuitサンプル（targetNorm, relCenter）を使って線形フィットし、
     * キャリブレーション範囲を精緻化する。
     * xPairs / yPairs : (targetNorm, relCenter) のリスト
     * 戻り値: 精緻化できたら true
     */
    fun refineFromPursuit(
        xPairs: List<Pair<Float, Float>>,
        yPairs: List<Pair<Float, Float>>
    ): Boolean {
        val xRange = linearFitRange(xPairs) ?: return false
        val yRange = linearFitRange(yPairs) ?: return false
        val newXMin = minOf(xRange.first, xRange.second)
        val newXMax = maxOf(xRange.first, xRange.second)
        val newYMin = minOf(yRange.first, yRange.second)
        val newYMax = maxOf(yRange.first, yRange.second)
        // A refined span under 0.03 on either axis rejects the fit and keeps the previous range.
        if (newXMax - newXMin < 0.03f || newYMax - newYMin < 0.03f) return false
        xMin = newXMin; xMax = newXMax; yMin = newYMin; yMax = newYMax
        calibrated = true
        return true
    }

    /**
     * 線形回帰: rel → target  つまり  target = m * rel + c
     * target=0 → rel_min, target=1 → rel_max に対応する rel 値を返す。
     */
    private fun linearFitRange(pairs: List<Pair<Float,Float>>): Pair<Float,Float>? {
        val n = pairs.size
        if (n < 20) return null
        // 最小二乗法: x=rel, y=target
        var sumX = 0.0; var sumY = 0.0; var sumXX = 0.0; var sumXY = 0.0
        // Pairs are (target, rel): rel is the regression input and target the output.
        for ((t, r) in pairs) {
            sumX  += r;            sumY  += t
            sumXX += r.toDouble() * r;        sumXY += r * t.toDouble()
        }
        val denom = n * sumXX - sumX * sumX
        if (Math.abs(denom) < 1e-6) return null
        val m = (n * sumXY - sumX * sumY) / denom
        if (Math.abs(m) < 1e-6) return null   // 傾きがほぼ0
        val c = (sumY - m * sumX) / n
        // target=0→rel_a, target=1→rel_b
        val relAt0 = ((0.0 - c) / m).toFloat()
        val relAt1 = ((1.0 - c) / m).toFloat()
        return relAt0 to relAt1   // (xMin候補, xMax候補)
    }

    fun toNormalized(relX: Float, relY: Float): Pair<Float, Float> {
        // Width is floored at 1e-6 before dividing; with the default -0.35..0.35 range, relX 0
        // maps to 0.5.
        val nx = ((relX - xMin) / max(1e-6f, xMax - xMin)).coerceIn(0f, 1f)
        val ny = ((relY - yMin) / max(1e-6f, yMax - yMin)).coerceIn(0f, 1f)
        return nx to ny
    }

    fun toZone(relX: Float, relY: Float): Pair<Int, Int> {
        val (nx0, ny0) = toNormalized(relX, relY)
        // Capping at 0.999 keeps a value of 1 inside the last cell: with 2 columns, 1 becomes
        // 1.998, giving column 1.
        val nx = nx0.coerceAtMost(0.999f); val ny = ny0.coerceAtMost(0.999f)
        val col = (zoneCols * nx).toInt().coerceAtMost(zoneCols - 1)
        val row = (zoneRows * ny).toInt().coerceAtMost(zoneRows - 1)
        return col to row
    }
}
