/*
 * Shows saved phrases in a 2×2 grid: the top row holds the first two entries of the current page,
 * and the bottom row holds back and next. Each gaze frame repaints the grid and highlights the
 * cell under the normalized pointer. A confirmed blink or a tap selects a cell. Choosing a phrase
 * returns its text to the caller and closes the activity. onResume reloads the phrases and returns
 * to page 0, so changes made in PhraseEditActivity show up on return.
 */
package org.ralvavia.gazecomm.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import org.ralvavia.gazecomm.core.GazeFrameResult
import org.ralvavia.gazecomm.core.JpKeyboard
import org.ralvavia.gazecomm.core.Phrase
import org.ralvavia.gazecomm.gazecommapp.R

/**
 * 定型文一覧の2×2グリッド選択。4番目のキーも「→ 次ページ」を兼ねる。
 */
class PhraseListActivity : GazeCameraActivity() {

    private lateinit var cellTL: Button
    private lateinit var cellTR: Button
    private lateinit var cellBL: Button
    private lateinit var cellBR: Button
    private lateinit var statusText: TextView
    /**
     * Keys are (column, row); row 1 is the navigation row, which is painted navColor instead of
     * normalColor.
     */
    private lateinit var cellButtons: Map<Pair<Int, Int>, Button>

    private val normalColor = 0xFF3F3F4C.toInt()
    private val navColor = 0xFF2A2A38.toInt()
    private val highlightColor = 0xFFE6B31A.toInt()

    private var phrases: List<Phrase> = emptyList()
    private var page = 0
    private var pageItems: List<Phrase> = emptyList()

    /** グリッド(列,行)における現在注視セル */
    private var currentGazePos: Pair<Int, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrase_list)
        statusText = findViewById(R.id.phrase_status_text)
        cellTL = findViewById(R.id.pcell_tl)
        cellTR = findViewById(R.id.pcell_tr)
        cellBL = findViewById(R.id.pcell_bl)
        cellBR = findViewById(R.id.pcell_br)

        cellButtons = mapOf(
            (0 to 0) to cellTL,
            (1 to 0) to cellTR,
            (0 to 1) to cellBL,
            (1 to 1) to cellBR,
        )

        // タップ操作用のクリックリスナ
        for ((pos, btn) in cellButtons) {
            // Taps go through the same selectCell path as blinks, so touch and gaze behave alike.
            btn.setOnClickListener {
                currentGazePos = pos
                selectCell(pos)
            }
        }

        findViewById<Button>(R.id.phrase_edit_open_button).setOnClickListener {
            startActivity(Intent(this, PhraseEditActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Going back to page 0 keeps the page index in range if phrases were deleted while
        // editing.
        page = 0
        phrases = app.dataStore.getPhrases()
        refreshPage()
    }

    private fun refreshPage() {
        pageItems = JpKeyboard.page(phrases, page)
        cellTL.text = labelOf(pageItems.getOrNull(0))
        cellTR.text = labelOf(pageItems.getOrNull(1))
        // Empty slots are disabled and faded; selecting one through gaze does nothing, because
        // getOrNull yields null.
        cellTL.isEnabled = pageItems.getOrNull(0) != null
        cellTR.isEnabled = pageItems.getOrNull(1) != null
        cellTL.alpha = if (cellTL.isEnabled) 1.0f else 0.25f
        cellTR.alpha = if (cellTR.isEnabled) 1.0f else 0.25f

        val totalPages = JpKeyboard.totalPages(phrases.size)
        // Next is enabled only before the last page: with 3 pages it works on pages 0 and 1. With
        // no phrases it is always disabled.
        cellBR.isEnabled = page < totalPages - 1
        cellBR.alpha = if (cellBR.isEnabled) 1.0f else 0.4f

        statusText.text =
            if (phrases.isEmpty()) "登録された定型文がありません。右上の「編集」から追加してください。"
            else "ページ ${page + 1}/${totalPages}(タップでも選択可)"
        clearHighlights()
    }

    private fun labelOf(p: Phrase?): String = p?.let {
        // A 20-character text becomes its first 13 characters plus "…"; a 14-character text is
        // kept whole.
        if (it.text.length > 14) it.text.take(13) + "…" else it.text
    } ?: ""

    private fun clearHighlights() {
        for ((pos, btn) in cellButtons) {
            btn.setBackgroundColor(if (pos.second == 1) navColor else normalColor)
        }
        currentGazePos = null
    }

    override fun onGazeResult(result: GazeFrameResult) {
        // All colors are reset every frame, so a frame without a pointer leaves no cell
        // highlighted and currentGazePos null.
        for ((pos, btn) in cellButtons) {
            btn.setBackgroundColor(if (pos.second == 1) navColor else normalColor)
        }
        currentGazePos = null
        val zone = result.pointerNorm?.let { zoneFromPointer(it) } ?: return
        cellButtons[zone]?.let {
            it.setBackgroundColor(highlightColor)
            currentGazePos = zone
        }
    }

    /** [0,1]² の正規化ポインタ位置からグリッドセルへ変換 */
    private fun zoneFromPointer(norm: Pair<Float, Float>): Pair<Int, Int> {
        // A value of exactly 0.5 falls into column or row 1; for example (0.7, 0.3) maps to (1,
        // 0), the top-right cell.
        val col = if (norm.first < 0.5f) 0 else 1
        val row = if (norm.second < 0.5f) 0 else 1
        return col to row
    }

    override fun onSingleBlinkConfirmed(pointerNormAtBlink: Pair<Float, Float>?) {
        // The cell comes from the pointer at blink time, not from currentGazePos; a blink without
        // a pointer is ignored.
        pointerNormAtBlink?.let { selectCell(zoneFromPointer(it)) }
    }

    private fun selectCell(pos: Pair<Int, Int>) = when (pos) {
        (0 to 1) -> handleBackPressed()
        (1 to 1) -> handleNextPressed()
        (0 to 0) -> pageItems.getOrNull(0)?.let { returnPhrase(it) }
        (1 to 0) -> pageItems.getOrNull(1)?.let { returnPhrase(it) }
        else -> Unit
    }

    private fun handleNextPressed() {
        val totalPages = JpKeyboard.totalPages(phrases.size)
        if (page < totalPages - 1) { page += 1; refreshPage() }
    }

    private fun handleBackPressed() {
        // On page 0, back closes the activity without setting a result.
        if (page > 0) { page -= 1; refreshPage() } else finish()
    }

    private fun returnPhrase(phrase: Phrase) {
        // The caller reads the chosen text from the result Intent under EXTRA_SELECTED_TEXT.
        val data = Intent().putExtra(EXTRA_SELECTED_TEXT, phrase.text)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_SELECTED_TEXT = "selected_text"
    }
}
