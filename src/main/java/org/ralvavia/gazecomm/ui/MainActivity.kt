/*
 * Launcher entry that opens the calibration screen and finishes itself, so it never stays on the
 * back stack.
 */
package org.ralvavia.gazecomm.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // キャリブレーション画面を先に開いて MainActivity にスタックしない
        startActivity(Intent(this, CalibrationActivity::class.java))
        finish()
    }
}
