/*
 * Keeps app-wide services, created once in onCreate, plus a message buffer edited at a cursor
 * position. insertText, backspace, clearMessage and applyMark rewrite the buffer around cursorPos
 * and, when they change it, push getDisplayText to CastServer; moveCursor only moves the cursor.
 */
package org.ralvavia.gazecomm.core

import android.app.Application

class GazeCommApplication : Application() {

    lateinit var dataStore: DataStore
        private set

    lateinit var tts: TtsSpeaker
        private set

    lateinit var emergency: EmergencyManager
        private set

    // メッセージバッファ（文字挿入位置管理）
    var messageBuffer = ""
        private set
    /**
     * Stays within 0..messageBuffer.length, which every substring call below relies on.
     */
    var cursorPos = 0
        private set

    override fun onCreate() {
        super.onCreate()
        dataStore = DataStore(this)
        tts = TtsSpeaker(this)
        // EmergencyManager receives dataStore, so dataStore must be assigned first.
        emergency = EmergencyManager(this, dataStore)
        // Castサーバーは設定に応じて起動
        val settings = dataStore.getCastSettings()
        if (settings.autoStart) CastServer.start(settings.port)
    }

    /** 現在カーソル位置に文字を挿入 */
    fun insertText(text: String) {
        messageBuffer = messageBuffer.substring(0, cursorPos) +
                text + messageBuffer.substring(cursorPos)
        // Advancing by the inserted length leaves the cursor after the new text, e.g. "ab" with
        // cursor 1 plus "X" gives "aXb" with cursor 2.
        cursorPos += text.length
        CastServer.updateText(getDisplayText())
    }

    /** カーソル左の文字を削除 */
    fun backspace() {
        if (cursorPos > 0) {
            messageBuffer = messageBuffer.substring(0, cursorPos - 1) +
                    messageBuffer.substring(cursorPos)
            cursorPos--
            CastServer.updateText(getDisplayText())
        }
    }

    /** メッセージを全消去 */
    fun clearMessage() {
        messageBuffer = ""
        cursorPos = 0
        CastServer.updateText(getDisplayText())
    }

    /** カーソル移動 */
    fun moveCursor(delta: Int) {
        cursorPos = (cursorPos + delta).coerceIn(0, messageBuffer.length)
    }

    /**
     * 直前の文字に濁点・半濁点などの修飾記号を付与
     * markMap: "か" → "が" など
     */
    fun applyMark(markMap: Map<String, String>) {
        if (cursorPos == 0) return
        val prevChar = messageBuffer[cursorPos - 1].toString()
        val replaced = markMap[prevChar] ?: return
        // cursorPos is not changed: "かき" with cursor 1 and か→が becomes "がき", with the cursor still
        // at 1.
        messageBuffer = messageBuffer.substring(0, cursorPos - 1) +
                replaced + messageBuffer.substring(cursorPos)
        CastServer.updateText(getDisplayText())
    }

    /** カーソル位置を示す表示用テキスト（例: "これは｜テスト"） */
    fun getDisplayText(): String =
        messageBuffer.substring(0, cursorPos) + "｜" + messageBuffer.substring(cursorPos)
}
