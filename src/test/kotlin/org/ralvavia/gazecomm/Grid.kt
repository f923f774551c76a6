package org.ralvavia.gazecomm

import android.widget.TextView
import org.ralvavia.gazecomm.gazecommapp.R
import org.ralvavia.gazecomm.ui.CommActivity

/** Taps the top grid cell labelled [label], as a blink on it would, pressing next until it shows. */
fun CommActivity.pick(label: String) {
    repeat(8) {
        for (id in listOf(R.id.cell_tl, R.id.cell_tr)) {
            val cell = findViewById<TextView>(id)
            if (cell.text.toString() == label) return run { cell.performClick() }
        }
        findViewById<TextView>(R.id.cell_br).performClick()
    }
    throw AssertionError("no cell $label")
}
