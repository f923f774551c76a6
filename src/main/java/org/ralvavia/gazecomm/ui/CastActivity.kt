/*
 * Screen that starts or stops the shared CastServer and shows the address a TV browser should
 * open. onResume and each successful toggle call refresh, which rebuilds the status text, URL and
 * button label from CastServer's current running state. toggleServer reads the configured port
 * from the app's data store before starting the server.
 */
package org.ralvavia.gazecomm.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.ralvavia.gazecomm.core.CastServer
import org.ralvavia.gazecomm.core.GazeCommApplication
import org.ralvavia.gazecomm.gazecommapp.R

class CastActivity : AppCompatActivity() {

    private val app get() = application as GazeCommApplication

    private lateinit var statusText: TextView
    private lateinit var urlText: TextView
    private lateinit var toggleButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast)

        statusText = findViewById(R.id.cast_status_text)
        urlText = findViewById(R.id.cast_url_text)
        toggleButton = findViewById(R.id.cast_toggle_button)

        toggleButton.setOnClickListener { toggleServer() }
        findViewById<Button>(R.id.cast_back_button).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        if (CastServer.isRunning) {
            val ip = CastServer.getLocalIpAddress()
            val port = CastServer.port
            val url = "http://$ip:$port/"
            urlText.text = url
            statusText.text = "配信中です。以下のURLをテレビ側のブラウザで開いてください。"
            toggleButton.text = "停止する"
        } else {
            urlText.text = ""
            statusText.text = "まだ配信を開始していません。「開始する」を押してください。"
            toggleButton.text = "開始する"
        }
    }

    private fun toggleServer() {
        val settings = app.dataStore.getCastSettings()
        if (CastServer.isRunning) {
            CastServer.stop()
        } else {
            val (ok, message) = CastServer.start(settings.port)
            if (!ok) {
                statusText.text = "⚠ $message"
                // Returning here keeps the warning visible, because calling refresh would
                // overwrite it with the idle message.
                return
            }
        }
        refresh()
    }
}
