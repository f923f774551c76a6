package org.ralvavia.gazecomm.core

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a text to every friend of the LINE official account through the Messaging API's broadcast
 * endpoint, off the main thread.
 */
object LineMessagingClient {
    /** The API's base address; tests and local runs point it at a stand-in. */
    var apiBaseUrl = "https://api.line.me"

    /** onDone(成功, メッセージ) runs on the worker thread. */
    fun sendAutomatic(token: String, text: String, onDone: (Boolean, String) -> Unit) {
        Thread {
            val result = try {
                val body = JSONObject().put("messages", JSONArray().put(
                    JSONObject().put("type", "text").put("text", text)
                )).toString()
                val conn = URL("$apiBaseUrl/v2/bot/message/broadcast").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
                conn.outputStream.use { it.write(body.toByteArray()) }
                val code = conn.responseCode
                if (code in 200..299) {
                    true to "LINEに送信しました"
                } else {
                    val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    false to "LINE送信に失敗しました(HTTP $code) $err"
                }
            } catch (e: Exception) {
                false to "LINE送信でエラーが発生しました: ${e.message}"
            }
            onDone(result.first, result.second)
        }.start()
    }
}
