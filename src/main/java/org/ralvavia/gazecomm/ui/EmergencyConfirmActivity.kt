/*
 * Emergency screen. Pressing the trigger first requests CALL_PHONE if it is missing, then, granted
 * or not, starts the alert loop when sound is enabled and asks the emergency helper to place the
 * call, showing the message it returns. Cancelling or leaving the screen through onPause stops the
 * alarm. onResume re-reads the settings, so edits made in EmergencySettingsActivity show on
 * return.
 */
package org.ralvavia.gazecomm.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.gazecommapp.R

class EmergencyConfirmActivity : AppCompatActivity() {

    private val app get() = application as GazeCommApplication

    private lateinit var statusText: TextView

    /**
     * The grant result is ignored: doTrigger runs whether or not permission was granted, so the
     * alarm can still sound after a refusal.
     */
    private val requestCallPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> doTrigger() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_confirm)

        statusText = findViewById(R.id.emergency_status_text)

        findViewById<Button>(R.id.emergency_trigger_button).setOnClickListener { onTriggerPressed() }
        findViewById<Button>(R.id.emergency_settings_button).setOnClickListener {
            startActivity(Intent(this, EmergencySettingsActivity::class.java))
        }
        findViewById<Button>(R.id.emergency_cancel_button).setOnClickListener {
            app.emergency.stopAlert()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val s = app.dataStore.getEmergencySettings()
        statusText.text = when {
            s.phoneNumber.isNotEmpty() -> {
                // Example: contactName Mother with phoneNumber 110 gives Mother(110), and an empty
                // name shows only 110.
                val who = if (s.contactName.isNotEmpty()) "${s.contactName}(${s.phoneNumber})" else s.phoneNumber
                "$who へ発信します。\n「緊急呼出する」を押してください。"
            }
            else -> "⚠ 緊急連絡先が未設定です。\n「連絡先を設定」から電話番号を登録してください。\n(未設定でもアラーム音は鳴らせます)"
        }
    }

    private fun onTriggerPressed() {
        // 通話権限があるなら、鳴らし始めてから発信する。無くても音は鳴らす。
        val perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
        if (perm != PackageManager.PERMISSION_GRANTED) {
            requestCallPermission.launch(Manifest.permission.CALL_PHONE)
        } else {
            doTrigger()
        }
    }

    private fun doTrigger() {
        // アラーム音を鳴らし開始
        val s = app.dataStore.getEmergencySettings()
        if (s.soundEnabled) app.emergency.playAlertLoop()
        // Only the message is used and the success flag is discarded, so a failed call still
        // leaves the alarm playing.
        val (_, msg) = app.emergency.triggerCall()
        statusText.text = msg
    }

    override fun onPause() {
        super.onPause()
        // 画面を離れたらアラーム音を止める
        app.emergency.stopAlert()
    }
}
