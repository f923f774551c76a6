/*
 * Screen for managing stored phrases. It lists each phrase from the app data store with edit and
 * delete buttons, and adds or edits text through a single reusable input dialog. Every change
 * writes to the data store and then rebuilds the whole list from it, so the rows always mirror
 * stored data.
 */
package org.ralvavia.gazecomm.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.core.Phrase
import org.ralvavia.gazecomm.gazecommapp.R

class PhraseEditActivity : AppCompatActivity() {

    private lateinit var listBox: LinearLayout

    private val app: GazeCommApplication
        get() = application as GazeCommApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrase_edit)

        listBox = findViewById(R.id.phrase_list_box)

        findViewById<Button>(R.id.phrase_edit_add_button).setOnClickListener {
            openAddDialog()
        }

        findViewById<Button>(R.id.phrase_edit_back_button).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on each resume, so changes made elsewhere while this screen was
        // hidden are reflected.
        refreshList()
    }

    // -----------------------------------------------------------------------
    // リスト表示
    // -----------------------------------------------------------------------

    private fun refreshList() {
        // Clears the old rows first. Without this, each refresh would append a duplicate copy of
        // the list.
        listBox.removeAllViews()
        val phrases = app.dataStore.getPhrases()
        val inflater = LayoutInflater.from(this)

        phrases.forEach { phrase ->
            val row = inflater.inflate(R.layout.item_phrase_row, listBox, false)
            row.findViewById<TextView>(R.id.row_phrase_text).text = phrase.text
            row.findViewById<Button>(R.id.row_edit_button).setOnClickListener {
                // The phrase is captured when the row is built, so edit and delete act on that
                // phrase's id.
                openEditDialog(phrase)
            }
            row.findViewById<Button>(R.id.row_delete_button).setOnClickListener {
                deletePhrase(phrase)
            }
            listBox.addView(row)
        }
    }

    // -----------------------------------------------------------------------
    // ダイアログ
    // -----------------------------------------------------------------------

    private fun openAddDialog() {
        openTextDialog("新しい定型文", "") { text ->
            if (text.isNotBlank()) app.dataStore.addPhrase(text)
            refreshList()
        }
    }

    private fun openEditDialog(phrase: Phrase) {
        openTextDialog("定型文を編集", phrase.text) { text ->
            if (text.isNotBlank()) app.dataStore.editPhrase(phrase.id, text)
            refreshList()
        }
    }

    /**
     * Shared by add and edit. Only the save button calls onConfirm; cancel closes the dialog
     * without calling it.
     */
    private fun openTextDialog(title: String, initialText: String, onConfirm: (String) -> Unit) {
        val input = EditText(this).apply {
            setText(initialText)
            // Places the cursor after any initial text, ready for appending.
            setSelection(text.length)
        }

        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(input)
        }

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("保存") { _, _ -> onConfirm(input.text.toString()) }
            .setNegativeButton("キャンセル", null)
            .show()
    }

    private fun deletePhrase(phrase: Phrase) {
        app.dataStore.deletePhrase(phrase.id)
        refreshList()
    }
}
