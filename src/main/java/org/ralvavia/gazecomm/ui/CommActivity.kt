/*
 * Runs a Japanese text-entry screen driven by gaze and blinks, built on a 2x2 grid of buttons. The
 * top two cells show the current page of items, bottom-left goes back and bottom-right goes to the
 * next page. Each gaze frame highlights the zone under the pointer, and a confirmed blink or a tap
 * selects that zone through the same path. Selection moves through group, character and menu
 * stages, with `stage`, `page` and `pageItems` as shared state. Chosen characters and phrases edit
 * the message held by `app`, are spoken and flash in a fullscreen overlay that pauses gaze
 * highlighting.
 */
package org.ralvavia.gazecomm.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import org.ralvavia.gazecomm.core.CastServer
import org.ralvavia.gazecomm.core.GazeFrameResult
import org.ralvavia.gazecomm.core.JpKeyboard
import org.ralvavia.gazecomm.core.LineMessagingClient
import org.ralvavia.gazecomm.core.LineShare
import org.ralvavia.gazecomm.gazecommapp.R
import kotlin.math.max

class CommActivity : GazeCameraActivity() {

    private lateinit var messageText: TextView
    private lateinit var statusText: TextView
    private lateinit var previewText: TextView
    private lateinit var fullscreenOverlay: FrameLayout
    private lateinit var fullscreenText: TextView
    private var overlayShowing = false

    private lateinit var cellTL: Button
    private lateinit var cellTR: Button
    private lateinit var cellBL: Button
    private lateinit var cellBR: Button
    /**
     * Keys are (column, row), with column 0 on the left and row 0 on top. This matches what
     * `zoneFromPointer` returns, so a gaze zone looks up its button directly.
     */
    private lateinit var cellButtons: Map<Pair<Int, Int>, Button>

    private var currentGazePos: Pair<Int, Int>? = null

    private val normalColor = 0xFF3F3F4C.toInt()
    /**
     * Colour for the bottom row (back and next), so the navigation cells stand apart from the item
     * cells when nothing is highlighted.
     */
    private val navColor = 0xFF2A2A38.toInt()
    private val highlightColor = 0xFFE6B31A.toInt()

    private enum class Stage { GROUP, CHAR, MENU }

    private var stage: Stage = Stage.GROUP
    private var currentGroupIndex: Int? = null
    /**
     * Zero-based index into `currentFullList()`. Every stage change resets it to 0.
     */
    private var page: Int = 0
    /**
     * Items on the current page, read by `selectCell` when a top cell is chosen. `refreshPage`
     * must rebuild it whenever `stage` or `page` changes, or a selection would pick an item from
     * the old page.
     */
    private var pageItems: List<String> = emptyList()

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comm)
        messageText = findViewById(R.id.comm_message_text)
        statusText = findViewById(R.id.comm_status_text)
        previewText = findViewById(R.id.comm_preview_text)
        fullscreenOverlay = findViewById(R.id.fullscreen_overlay)
        fullscreenText = findViewById(R.id.fullscreen_text)

        cellTL = findViewById(R.id.cell_tl)
        cellTR = findViewById(R.id.cell_tr)
        cellBL = findViewById(R.id.cell_bl)
        cellBR = findViewById(R.id.cell_br)
        cellButtons = mapOf(
            (0 to 0) to cellTL, (1 to 0) to cellTR,
            (0 to 1) to cellBL, (1 to 1) to cellBR,
        )
        cellButtons.forEach { (pos, btn) ->
            btn.setOnClickListener {
                // A tap records the zone as the gazed one and then takes the same `selectCell`
                // path as a blink.
                currentGazePos = pos
                selectCell(pos)
            }
        }

        findViewById<Button>(R.id.comm_emergency_button).setOnClickListener { openEmergency() }
        findViewById<Button>(R.id.comm_settings_button).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        refreshMessageDisplay()
        goToGroupStage()
    }

    override fun onResume() {
        super.onResume()
        refreshMessageDisplay()
        // Coming back from settings, phrases, cast or emergency always restarts at the first group
        // page. Android calls `onResume` right after `onCreate`, so on first launch this reset
        // runs twice.
        goToGroupStage()
    }

    private fun refreshMessageDisplay() {
        messageText.text = app.getDisplayText()
    }

    // ---- ステージと一時リスト ----

    private fun groupLabels(): List<String> =
        JpKeyboard.GROUPS.map { it.label } + "メニュー"

    private fun currentFullList(): List<String> = when (stage) {
        Stage.GROUP -> groupLabels()
        // Falls back to group 0 if no index is set. `goToCharStage` always sets one before
        // entering this stage.
        Stage.CHAR -> JpKeyboard.GROUPS[currentGroupIndex ?: 0].chars
        Stage.MENU -> JpKeyboard.MENU_ITEMS
    }

    private fun goToGroupStage() {
        stage = Stage.GROUP
        currentGroupIndex = null
        page = 0
        refreshPage()
    }

    private fun goToCharStage(groupIndex: Int) {
        stage = Stage.CHAR
        currentGroupIndex = groupIndex
        page = 0
        refreshPage()
    }

    private fun goToMenuStage() {
        stage = Stage.MENU
        currentGroupIndex = null
        page = 0
        refreshPage()
    }

    private fun refreshPage() {
        val full = currentFullList()
        // Only the first two entries are shown. A cell with no item gets empty text, is disabled
        // and is dimmed to 0.25 alpha.
        pageItems = JpKeyboard.page(full, page)
        cellTL.text = pageItems.getOrNull(0) ?: ""
        cellTR.text = pageItems.getOrNull(1) ?: ""
        cellTL.isEnabled = pageItems.getOrNull(0) != null
        cellTR.isEnabled = pageItems.getOrNull(1) != null
        cellTL.alpha = if (cellTL.isEnabled) 1f else 0.25f
        cellTR.alpha = if (cellTR.isEnabled) 1f else 0.25f

        val totalPages = JpKeyboard.totalPages(full.size)
        // Example: with 3 pages, pages 0 and 1 enable next and page 2 disables it. The back cell
        // is never disabled because on page 0 it leaves the stage.
        val hasNext = page < totalPages - 1
        cellBR.isEnabled = hasNext
        cellBR.alpha = if (hasNext) 1f else 0.4f

        val label = when (stage) {
            Stage.GROUP -> "グループ選択"
            Stage.CHAR -> "文字選択(${JpKeyboard.GROUPS[currentGroupIndex ?: 0].label})"
            Stage.MENU -> "メニュー"
        }
        // The page number is shown 1-based.
        statusText.text = "ステージ: $label | ページ ${page + 1}/$totalPages(タップでも選択可)"
        // Runs last, so a page change drops any highlight and preview from the previous page.
        clearHighlights()
    }

    private fun clearHighlights() {
        cellButtons.forEach { (pos, btn) ->
            btn.setBackgroundColor(if (pos.second == 1) navColor else normalColor)
        }
        currentGazePos = null
        previewText.text = "注視中の項目: -"
    }

    /**
     * Splits the normalized pointer at 0.5 on each axis, with exactly 0.5 counting as right or
     * bottom. Example: (0.3, 0.7) gives (0, 1), the back cell.
     */
    private fun zoneFromPointer(norm: Pair<Float, Float>): Pair<Int, Int> {
        val col = if (norm.first < 0.5f) 0 else 1
        val row = if (norm.second < 0.5f) 0 else 1
        return col to row
    }

    override fun onGazeResult(result: GazeFrameResult) {
        // While the overlay is visible, the highlight and preview are left frozen. Blink selection
        // is not blocked here.
        if (overlayShowing) return
        cellButtons.forEach { (pos, btn) ->
            btn.setBackgroundColor(if (pos.second == 1) navColor else normalColor)
        }
        currentGazePos = null
        val norm = result.pointerNorm
        if (norm != null) {
            val pos = zoneFromPointer(norm)
            // Zone values are only 0 or 1, so every zone finds a button. A disabled cell is still
            // highlighted, but the preview shows the no-item placeholder.
            cellButtons[pos]?.let { btn ->
                btn.setBackgroundColor(highlightColor)
                currentGazePos = pos
                previewText.text = "注視中の項目: ${if (btn.isEnabled) btn.text else "(項目なし)"}"
            }
        } else {
            previewText.text = "注視中の項目: -"
        }
    }

    override fun onSingleBlinkConfirmed(pointerNormAtBlink: Pair<Float, Float>?) {
        // With no pupil position at the moment of the blink there is no zone to choose, so nothing
        // is selected and the status line asks the user to face the camera.
        if (pointerNormAtBlink == null) {
            statusText.text = "瞳を検出できていないため決定できません(カメラの方を向いてください)"
            return
        }
        selectCell(zoneFromPointer(pointerNormAtBlink))
    }

    private fun selectCell(pos: Pair<Int, Int>) {
        // The top cells select the item at the same index in `pageItems`. An empty slot does
        // nothing.
        when (pos) {
            (0 to 1) -> handleBackPressed()
            (1 to 1) -> handleNextPressed()
            (0 to 0) -> pageItems.getOrNull(0)?.let { selectItem(it) }
            (1 to 0) -> pageItems.getOrNull(1)?.let { selectItem(it) }
        }
    }

    // ---- ナビゲーション ----

    private fun handleNextPressed() {
        val full = currentFullList()
        val totalPages = JpKeyboard.totalPages(full.size)
        // Does nothing on the last page.
        if (page < totalPages - 1) {
            page++
            refreshPage()
        }
    }

    private fun handleBackPressed() {
        // Back first pages backward. Only on page 0 does it leave the character or menu stage, and
        // in the group stage it is a no-op.
        if (page > 0) {
            page--
            refreshPage()
        } else {
            when (stage) {
                Stage.CHAR, Stage.MENU -> goToGroupStage()
                Stage.GROUP -> { /* グループでは戻る先なし */ }
            }
        }
    }

    // ---- 選択動作 ----

    private fun selectItem(text: String) {
        when (stage) {
            Stage.GROUP -> {
                // The menu entry is the label that `groupLabels` appends. Any other label maps
                // back to the first group with that label, and an unmatched label is ignored.
                if (text == "メニュー") {
                    goToMenuStage()
                } else {
                    val idx = JpKeyboard.GROUPS.indexOfFirst { it.label == text }
                    if (idx >= 0) goToCharStage(idx)
                }
            }
            Stage.CHAR -> handleCharSelected(text)
            Stage.MENU -> handleMenuWord(text)
        }
    }

    /**
     * After one character the stage returns to group selection, so each character costs a group
     * choice plus a character choice.
     */
    private fun handleCharSelected(ch: String) {
        app.insertText(ch)
        refreshMessageDisplay()
        showFullscreenText(ch)
        app.tts.speak(ch)
        goToGroupStage()
    }

    private fun handleMenuWord(word: String) {
        // Editing words change the message through `app`, redisplay it and return to the group
        // stage. Words that open another screen or send return without resetting here. An unknown
        // word does nothing and stays in the menu.
        when (word) {
            "削除" -> { app.backspace(); refreshMessageDisplay(); goToGroupStage() }
            "←" -> { app.moveCursor(-1); refreshMessageDisplay(); goToGroupStage() }
            "→" -> { app.moveCursor(+1); refreshMessageDisplay(); goToGroupStage() }
            "濁点" -> { app.applyMark(JpKeyboard.DAKUTEN_MAP); refreshMessageDisplay(); goToGroupStage() }
            "半濁点" -> { app.applyMark(JpKeyboard.HANDAKUTEN_MAP); refreshMessageDisplay(); goToGroupStage() }
            "全文読上" -> { app.tts.speak(app.messageBuffer); goToGroupStage() }
            "全消去" -> { app.clearMessage(); refreshMessageDisplay(); goToGroupStage() }
            "空白" -> { app.insertText("\u3000"); refreshMessageDisplay(); goToGroupStage() }
            "、" -> { app.insertText("、"); refreshMessageDisplay(); goToGroupStage() }
            "。" -> { app.insertText("。"); refreshMessageDisplay(); goToGroupStage() }
            "ー" -> { app.insertText("ー"); refreshMessageDisplay(); goToGroupStage() }
            "定型文" -> {
                // The chosen phrase comes back through `phraseLauncher`'s callback.
                phraseLauncher.launch(Intent(this, PhraseListActivity::class.java))
                return
            }
            "LINE送信" -> { sendViaLine(); return }
            "TV連携" -> {
                startActivity(Intent(this, CastActivity::class.java))
                return
            }
            "緊急呼出" -> { openEmergency(); return }
            else -> return
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. A missing or empty
     * result is ignored. Otherwise the phrase is inserted, shown and spoken like a single
     * character.
     */
    private val phraseLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val text = result.data?.getStringExtra(PhraseListActivity.EXTRA_SELECTED_TEXT)
            if (!text.isNullOrEmpty()) {
                app.insertText(text)
                refreshMessageDisplay()
                showFullscreenText(text)
                app.tts.speak(text)
            }
        }

    private fun sendViaLine() {
        val lineSettings = app.dataStore.getLineSettings()
        // goToGroupStage comes first, because refreshPage overwrites statusText, so the warning
        // stays visible.
        if (!lineSettings.enabled) {
            goToGroupStage()
            statusText.text = "⚠ LINE連携が無効です(右上の「設定」から有効にしてください)"
            return
        }
        // The configured prefix is prepended to the whole message buffer, not just the text near
        // the cursor.
        val text = lineSettings.messagePrefix + app.messageBuffer
        goToGroupStage()
        // A non-blank channel token selects automatic sending through the messaging client.
        // Without one, the text goes to the share sheet.
        if (lineSettings.channelAccessToken.isNotBlank()) {
            // トークンがあればMessaging API経由で自動送信
            statusText.text = "LINEへ送信しています..."
            // The result callback is marshalled with `runOnUiThread` before touching the view. Its
            // first argument is ignored and only the message is shown.
            LineMessagingClient.sendAutomatic(lineSettings.channelAccessToken, text) { _, msg ->
                runOnUiThread { statusText.text = msg }
            }
        } else {
            // トークンがなければ共有シート経由で手動送信
            val (_, msg) = LineShare.shareText(this, text)
            statusText.text = msg
        }
    }

    private fun openEmergency() {
        startActivity(Intent(this, EmergencyConfirmActivity::class.java))
    }

    private fun showFullscreenText(text: String) {
        val n = text.length
        // Font size steps down with text length. Example: 4 characters give 64sp, 15 give 30sp.
        val sizeSp = when {
            n <= 2 -> 96f
            n <= 6 -> 64f
            n <= 12 -> 42f
            n <= 20 -> 30f
            else -> 22f
        }
        fullscreenText.textSize = sizeSp
        fullscreenText.text = text
        fullscreenOverlay.visibility = View.VISIBLE
        overlayShowing = true
        // The same text is pushed to `CastServer` as well as shown on screen.
        CastServer.updateText(text)
        // Example: 1 character gives max(1.4, 1.12) = 1.4 seconds and 10 characters give 2.2
        // seconds. The 1.4-second floor covers up to 3 characters.
        val durationSec = max(1.4f, 1.0f + n * 0.12f)
        handler.postDelayed({
            fullscreenOverlay.visibility = View.GONE
            overlayShowing = false
        }, (durationSec * 1000).toLong())
    }

    override fun onDestroy() {
        // Drops pending overlay-hide callbacks so they don't run on views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
