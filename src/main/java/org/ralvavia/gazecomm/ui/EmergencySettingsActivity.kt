/*
 * Edits the emergency contact name, phone number and sound flag. The fields are prefilled from the
 * data store in onCreate and written back only when Save is pressed, while Back discards edits.
 * The test button plays the alert loop and posts a stop two seconds later on a main-thread
 * handler. onDestroy clears pending posts and stops the alert, so a test cannot outlive the
 * screen.
 */
package org.ralvavia.gazecomm.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.gazecommapp.R

class EmergencySettingsActivity : AppCompatActivity() {

    private val app get() = application as GazeCommApplication
    /**
     * A main-looper handler runs the delayed stopAlert on the UI thread and lets onDestroy cancel
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var nameInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var soundCheckbox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_settings)

        nameInput = findViewById(R.id.emergency_name_input)
        phoneInput = findViewById(R.id.emergency_phone_input)
        soundCheckbox = findViewById(R.id.emergency_sound_checkbox)

        val s = app.dataStore.getEmergencySettings()
        nameInput.setText(s.contactName)
        phoneInput.setText(s.phoneNumber)
        soundCheckbox.isChecked = s.soundEnabled

        findViewById<Button>(R.id.emergency_test_sound_button).setOnClickListener {
            // 2秒だけ鳴らして止める
            app.emergency.playAlertLoop()
            // Each press posts its own stop, and an earlier press's stop still fires at its own
            // 2000 ms mark.
            handler.postDelayed({ app.emergency.stopAlert() }, 2000)
        }

        findViewById<Button>(R.id.emergency_save_button).setOnClickListener {
            app.dataStore.saveEmergencySettings(
                contactName = nameInput.text.toString(),
                phoneNumber = phoneInput.text.toString(),
                soundEnabled = soundCheckbox.isChecked
            )
            finish()
        }
        findViewById<Button>(R.id.emergency_settings_back_button).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        // 設定画面を閉じたらテスト再生を止めてハンドラを掃除
        handler.removeCallbacksAndMessages(null)
        app.emergency.stopAlert()
        super.onDestroy()
    }
}
