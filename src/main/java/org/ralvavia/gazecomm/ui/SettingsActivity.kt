/*
 * Lets the user edit LINE messaging settings and opens other settings screens. onCreate loads the
 * stored enabled flag, message prefix and channel access token from the application's dataStore
 * into the views. The edits stay in the views until Save writes all three back and closes the
 * screen; Back closes without writing. The test button builds a message from the current, possibly
 * unsaved, prefix and token. It sends automatically when a token is present and otherwise hands
 * the text to a manual share.
 */
package org.ralvavia.gazecomm.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.core.LineMessagingClient
import org.ralvavia.gazecomm.core.LineShare
import org.ralvavia.gazecomm.gazecommapp.R

class SettingsActivity : AppCompatActivity() {

    /**
     * Re-read on each access, so it is valid only once the activity is attached to its
     * Application.
     */
    private val app get() = application as GazeCommApplication

    private lateinit var lineEnabledCheckbox: CheckBox
    private lateinit var linePrefixInput: EditText
    private lateinit var lineTokenInput: EditText
    private lateinit var lineShowTokenCheckbox: CheckBox
    private lateinit var lineStatusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        lineEnabledCheckbox = findViewById(R.id.settings_line_enabled_checkbox)
        linePrefixInput = findViewById(R.id.settings_line_prefix_input)
        lineTokenInput = findViewById(R.id.settings_line_token_input)
        lineShowTokenCheckbox = findViewById(R.id.settings_line_show_token_checkbox)
        lineStatusText = findViewById(R.id.settings_line_status_text)

        val settings = app.dataStore.getLineSettings()
        lineEnabledCheckbox.isChecked = settings.enabled
        linePrefixInput.setText(settings.messagePrefix)
        lineTokenInput.setText(settings.channelAccessToken)

        // Toggles the token field between visible text and password masking.
        lineShowTokenCheckbox.setOnCheckedChangeListener { _, isChecked ->
            lineTokenInput.inputType = if (isChecked) {
                InputType.TYPE_CLASS_TEXT
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Moves the cursor to the end, since changing the input type can reset the selection.
            lineTokenInput.setSelection(lineTokenInput.text.length)
        }

        // Only a warning is shown. Both send paths stay enabled.
        if (!LineShare.isLineInstalled(this)) {
            lineStatusText.text = "⚠ この端末にLINEアプリが見つかりません(手動選択モードで送信する場合は事前にインストール・ログインしておいてください。自動送信モードはLINEアプリ自体は不要です)。"
        }

        findViewById<Button>(R.id.settings_line_test_button).setOnClickListener {
            val prefix = linePrefixInput.text.toString()
            val token = lineTokenInput.text.toString()
            val testMessage = prefix + "【テスト送信】意思伝達アプリからのLINE連携確認です"

            // A blank token, including whitespace only, selects the manual share path.
            if (token.isNotBlank()) {
                lineStatusText.text = "送信中..."
                LineMessagingClient.sendAutomatic(token, testMessage) { _, statusMessage ->
                    runOnUiThread {
                        lineStatusText.text = statusMessage
                    }
                }
            } else {
                val result = LineShare.shareText(this, testMessage)
                // shareText returns a pair whose second element is the status message shown here.
                lineStatusText.text = result.second
            }
        }

        findViewById<Button>(R.id.settings_open_emergency_button).setOnClickListener {
            startActivity(Intent(this, EmergencySettingsActivity::class.java))
        }

        findViewById<Button>(R.id.settings_open_cast_button).setOnClickListener {
            startActivity(Intent(this, CastActivity::class.java))
        }

        findViewById<Button>(R.id.settings_recalibrate_button).setOnClickListener {
            val intent = Intent(this, CalibrationActivity::class.java).apply {
                // Clears the current task, so Back after calibration cannot return to this screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
        }

        findViewById<Button>(R.id.settings_save_button).setOnClickListener {
            app.dataStore.saveLineSettings(
                enabled = lineEnabledCheckbox.isChecked,
                messagePrefix = linePrefixInput.text.toString(),
                channelAccessToken = lineTokenInput.text.toString()
            )
            finish()
        }

        findViewById<Button>(R.id.settings_back_button).setOnClickListener {
            finish()
        }
    }
}
