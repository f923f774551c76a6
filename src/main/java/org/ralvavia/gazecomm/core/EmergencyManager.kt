/*
 * Acts on DataStore's emergency settings. triggerCall starts a phone call to the stored number.
 * playAlertLoop, stopAlert and release drive one lazily created, looping MediaPlayer for the
 * bundled alert sound, which is kept until release.
 */
package org.ralvavia.gazecomm.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.core.content.ContextCompat

class EmergencyManager(
    private val context: Context,
    private val dataStore: DataStore,
) {
    private var mediaPlayer: MediaPlayer? = null

    fun hasCallPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /** 緊急電話。Pair(成功, メッセージ)。 */
    fun triggerCall(): Pair<Boolean, String> {
        val settings = dataStore.getEmergencySettings()
        val phone = settings.phoneNumber.trim()
        if (phone.isEmpty()) {
            return false to "緊急連絡先の電話番号が未設定です(設定画面から登録してください)"
        }
        return try {
            // With CALL_PHONE granted the call is placed directly. Otherwise the dialer opens with
            // the number filled in, and the returned message tells the user to press call.
            val action = if (hasCallPermission()) Intent.ACTION_CALL else Intent.ACTION_DIAL
            // NEW_TASK lets a non-Activity context start the call screen. A thrown error becomes a
            // false result with its message.
            val intent = Intent(action, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            if (hasCallPermission()) true to "$phone へ自動発信しました"
            else true to "$phone の発信画面を開きました(発信ボタンを押してください)"
        } catch (e: Exception) {
            false to "発信処理でエラーが発生しました: ${e.message}"
        }
    }

    fun playAlertLoop() {
        try {
            val player = mediaPlayer ?: run {
                val afd = context.assets.openFd("emergency_alert.wav")
                MediaPlayer().apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    isLooping = true
                    prepare()
                    mediaPlayer = this
                    afd.close()
                }
            }
            // A repeat call while playing does nothing, so the sound is not restarted.
            if (!player.isPlaying) player.start()
        } catch (_: Exception) {}
    }

    fun stopAlert() {
        try {
            mediaPlayer?.let {
                // Pausing and rewinding keeps the prepared player, so the next play starts from
                // the beginning without another prepare.
                if (it.isPlaying) it.pause()
                it.seekTo(0)
            }
        } catch (_: Exception) {}
    }

    /**
     * After this, the next playAlertLoop builds a new player.
     */
    fun release() {
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
    }
}
