/*
 * Drives CommActivity's four-cell grid, the phrase list and the phrase editor under Robolectric by
 * tapping, then checks the message with its cursor mark ｜, the speech, the fullscreen overlay and
 * the phrase store. CommActivity is built lazily on first use, after start() has granted the
 * camera and reported speech ready. pick pages with the bottom-right cell until a label shows in a
 * top cell, and type and menu each chain two picks. Saved phrases live in app_data.json in the
 * files dir.
 */
package org.ralvavia.gazecomm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralvavia.gazecomm.core.CastServer
import org.ralvavia.gazecomm.core.DataStore
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.core.JpKeyboard
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CommActivity
import org.ralvavia.gazecomm.ui.PhraseEditActivity
import org.ralvavia.gazecomm.ui.PhraseListActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 5-9 from CommActivity's grid (taps select as a blink does), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class KanaInputTest {
    private val app get() = RuntimeEnvironment.getApplication() as GazeCommApplication
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    /**
     * Lazy, so the activity is built only in tests that touch it, and only after start() has run.
     */
    private val comm by lazy { Robolectric.buildActivity(CommActivity::class.java).setup().get() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.cells(a: Int, b: Int) = text(a) + "|" + text(b)
    private fun cells() = comm.cells(R.id.cell_tl, R.id.cell_tr)
    private fun msg() = comm.text(R.id.comm_message_text)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Reports a successful init to the listener of the last TextToSpeech.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @After
    fun clearCastText() = CastServer.updateText("")

    private fun pick(label: String) = comm.pick(label)
    private fun type(row: String, kana: String) { pick(row); pick(kana) }
    private fun menu(word: String) { pick("メニュー"); pick(word) }

    @Test
    fun rowThenKanaIsInsertedShownSpokenAndBackToRows() {
        comm.tap(R.id.cell_bl) // back on the first row page stays
        comm.tap(R.id.cell_tl); comm.tap(R.id.cell_bl) // あ行, back leaves it
        assertEquals("あ行|か行", cells())
        // あ行 pages hold two kana each: あい, うえ, お. The third next tap stays on お, whose right cells
        // are disabled.
        comm.tap(R.id.cell_tl); comm.tap(R.id.cell_br); comm.tap(R.id.cell_br); comm.tap(R.id.cell_br)
        assertEquals("お|", cells())
        assertFalse(comm.findViewById<Button>(R.id.cell_tr).isEnabled || comm.findViewById<Button>(R.id.cell_br).isEnabled)
        // Back from the お page returns to the うえ page.
        comm.tap(R.id.cell_bl); comm.tap(R.id.cell_tr) // え
        assertEquals("え｜", msg())
        assertEquals("え", comm.text(R.id.fullscreen_text))
        val overlay = comm.findViewById<View>(R.id.fullscreen_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("え", tts.lastSpokenText)
        assertEquals("あ行|か行", cells())
        // Advancing the main looper 1400 ms hides the overlay again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun everyMenuWordEditsAtTheCursorAndReturnsToRows() {
        // Opens the menu and moves one page on, then two backs reach the first row page.
        pick("メニュー"); comm.tap(R.id.cell_br); comm.tap(R.id.cell_bl); comm.tap(R.id.cell_bl)
        assertEquals("あ行|か行", cells())
        // Each mark changes the kana before the cursor: か gives が and は gives ぱ.
        type("か行", "か"); menu("濁点"); type("は行", "は"); menu("半濁点")
        assertEquals("がぱ｜", msg())
        // Each word acts on the previous result. ← moves before ぱ, 削除 removes the char before the
        // cursor, → returns to the end, 空白 adds a full-width space and 全消去 empties the message.
        for ((word, after) in listOf("←" to "が｜ぱ", "、" to "が、｜ぱ", "削除" to "が｜ぱ", "→" to "がぱ｜",
                "空白" to "がぱ　｜", "。" to "がぱ　。｜", "ー" to "がぱ　。ー｜", "全消去" to "｜")) {
            menu(word)
            assertEquals(word, after, msg())
            assertEquals("あ行|か行", cells())
        }
    }

    @Test
    fun readAloudSpeaksTheWholeMessageNotJustBeforeTheCursor() {
        // This gives き｜す; reading aloud speaks both sides of the cursor.
        type("さ行", "す"); menu("←"); type("か行", "き")
        menu("全文読上")
        assertEquals("きす", tts.lastSpokenText)
    }

    @Test
    fun chosenPhraseComesBackWholeAndIsInsertedShownSpoken() {
        menu("定型文")
        val req = shadowOf(comm).nextStartedActivityForResult
        assertEquals(PhraseListActivity::class.java.name, req.intent.component!!.className)
        // Back on the first page cancels: the message stays as it was.
        val cancelled = Robolectric.buildActivity(PhraseListActivity::class.java, req.intent).setup().get()
        cancelled.tap(R.id.pcell_bl)
        assertTrue(cancelled.isFinishing)
        // Results are fed back to comm by hand through receiveResult.
        shadowOf(comm).receiveResult(req.intent, shadowOf(cancelled).resultCode, shadowOf(cancelled).resultIntent)
        assertEquals("｜", msg())

        // Nine phrases at two a page make five pages. Five next taps reach the ninth phrase alone,
        // and two backs then reach page three.
        val list = Robolectric.buildActivity(PhraseListActivity::class.java, req.intent).setup().get()
        repeat(5) { list.tap(R.id.pcell_br) }
        assertEquals("呼んでください|", list.cells(R.id.pcell_tl, R.id.pcell_tr))
        list.tap(R.id.pcell_bl); list.tap(R.id.pcell_bl)
        assertEquals("テレビをつけてください|エアコンの温度を変えてくだ…", list.cells(R.id.pcell_tl, R.id.pcell_tr))
        // The right label is cut with …, yet the result carries the whole phrase, spoken once.
        list.tap(R.id.pcell_tr)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        shadowOf(comm).receiveResult(req.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        val phrase = "エアコンの温度を変えてください"
        assertEquals("$phrase｜", msg())
        assertEquals(phrase, comm.text(R.id.fullscreen_text))
        assertEquals(listOf(phrase), tts.spokenTextList)
    }

    @Test
    fun editScreenAddsEditsDeletesIgnoresBlankAndListFollows() {
        val listCtl = Robolectric.buildActivity(PhraseListActivity::class.java).setup()
        listCtl.get().tap(R.id.phrase_edit_open_button)
        val edit = Robolectric.buildActivity(PhraseEditActivity::class.java,
            shadowOf(listCtl.get()).nextStartedActivity).setup().get()
        val box = edit.findViewById<ViewGroup>(R.id.phrase_list_box)
        fun rows() = (0 until box.childCount).map { box.getChildAt(it).findViewById<TextView>(R.id.row_phrase_text).text.toString() }
        fun rowTap(i: Int, id: Int) = box.getChildAt(i).findViewById<View>(id).performClick()
        // Sets the latest dialog's EditText and presses OK, returning the text the dialog opened
        // with.
        fun answer(text: String): String {
            val d = ShadowAlertDialog.getLatestAlertDialog()
            val input = (shadowOf(d).view as ViewGroup).getChildAt(0) as EditText
            val before = input.text.toString()
            input.setText(text); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
            return before
        }
        val file = File(app.filesDir, "app_data.json")
        // A blank add is ignored without writing the file, and the spaces around the next add are
        // trimmed.
        edit.tap(R.id.phrase_edit_add_button); answer("  ")
        assertFalse(file.exists())
        edit.tap(R.id.phrase_edit_add_button); answer(" 水をください ")
        rowTap(0, R.id.row_edit_button)
        // Editing to blank keeps the old text, which was also the dialog's prefill.
        assertEquals("トイレに行きたいです", answer(" "))
        assertEquals("トイレに行きたいです", rows()[0])
        rowTap(0, R.id.row_edit_button); answer("トイレ")
        // Deleting row 1 lifts 喉が渇きました up. Nine rows remain, with the added one last, and they
        // match the store.
        rowTap(1, R.id.row_delete_button)
        assertEquals(listOf("トイレ", "喉が渇きました"), rows().take(2))
        assertEquals(listOf(9, "水をください"), listOf(rows().size, rows().last()))
        assertEquals(rows(), DataStore(app).getPhrases().map { it.text })
        // Pausing and resuming shows the edits on the list.
        listCtl.pause().resume()
        assertEquals("トイレ|喉が渇きました", listCtl.get().cells(R.id.pcell_tl, R.id.pcell_tr))
    }

    @Test
    fun cursorStaysInTheBufferAndMarksChangeOnlyAMappedCharBeforeIt() {
        // On an empty buffer all three calls leave only the cursor.
        app.backspace(); app.moveCursor(-1); app.applyMark(JpKeyboard.DAKUTEN_MAP)
        assertEquals("｜", app.getDisplayText())
        // A move of 5 stops at the end. 濁点 then turns う into ゔ, and 半濁点 leaves ゔ unchanged.
        app.insertText("すう"); app.moveCursor(5); app.applyMark(JpKeyboard.DAKUTEN_MAP)
        app.applyMark(JpKeyboard.HANDAKUTEN_MAP)
        assertEquals("すゔ｜", app.getDisplayText())
        // A move of -5 stops at the start, where neither the mark nor backspace has a char to act
        // on.
        app.moveCursor(-5); app.applyMark(JpKeyboard.DAKUTEN_MAP); app.backspace()
        assertEquals("｜すゔ", app.getDisplayText())
        // Inserting xy after す and backspacing once gives すx｜ゔ.
        app.moveCursor(1); app.insertText("xy"); app.backspace()
        assertEquals("すx｜ゔ", app.getDisplayText())
    }

    @Test
    fun lastPageHoldsTheRemainderAndAnEmptyListStillHasOnePage() {
        // At two items a page, page 2 of five items is the leftover 5; 5, 4 and 0 items give 3, 2
        // and 1 pages.
        assertEquals(listOf(5), JpKeyboard.page(listOf(1, 2, 3, 4, 5), 2))
        assertEquals(listOf(3, 2, 1), listOf(5, 4, 0).map { JpKeyboard.totalPages(it) })
        File(app.filesDir, "app_data.json").writeText("""{"phrases":[]}""")
        val list = Robolectric.buildActivity(PhraseListActivity::class.java).setup().get()
        // With no phrases, tapping the blank top cell and next neither closes the screen nor
        // replaces the empty-list status.
        list.tap(R.id.pcell_tl); list.tap(R.id.pcell_br)
        assertFalse(list.isFinishing)
        assertTrue(list.text(R.id.phrase_status_text).startsWith("登録された定型文がありません"))
    }

    @Test
    fun phraseIdsOnlyMoveForwardAndBlankOrUnknownSaveNothing() {
        val ds = app.dataStore
        // Blank text gets null, and blank edits or unknown ids get false, all without creating the
        // file.
        assertNull(ds.addPhrase(" \n"))
        assertFalse(ds.editPhrase(1, " ") || ds.editPhrase(99, "x") || ds.deletePhrase(99))
        assertFalse(File(app.filesDir, "app_data.json").exists())
        // Ids follow 1..9, and a deleted 10 is not reused, so the next add gets 11.
        assertEquals(10, ds.addPhrase("a"))
        assertTrue(ds.deletePhrase(10))
        assertEquals(11, ds.addPhrase("b"))
        assertEquals((1..9) + 11, ds.getPhrases().map { it.id })
        // An unreadable file yields nine phrases, not the ten that were saved.
        File(app.filesDir, "app_data.json").writeText("{")
        assertEquals(9, ds.getPhrases().size)
    }
}
