/*
 * Wraps Android TextToSpeech for Japanese speech. The engine starts up asynchronously, and speak
 * does nothing until the init callback reports success and sets ready.
 */
package org.ralvavia.gazecomm.core

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class TtsSpeaker(context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.JAPANESE
                ready = true
            }
        }
    }

    fun speak(text: String) {
        if (text.isBlank() || !ready) return
        // QUEUE_FLUSH drops any utterance still playing, so the newest text replaces the previous
        // one instead of queuing behind it.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gazecomm_utterance")
    }

    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {}
    }
}
