package org.ralvavia.gazecomm.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Hands a text to the LINE app's share screen, where the user picks the recipient.
 */
object LineShare {
    private const val LINE_PACKAGE = "jp.naver.line.android"

    fun isLineInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(LINE_PACKAGE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** Pair(成功, メッセージ)。 */
    fun shareText(context: Context, text: String): Pair<Boolean, String> {
        if (!isLineInstalled(context)) {
            return false to "⚠ LINEアプリがインストールされていません"
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage(LINE_PACKAGE)
        }
        return try {
            context.startActivity(intent)
            true to "LINEアプリで送信先を選んで送信してください"
        } catch (e: Exception) {
            false to "LINEアプリを開けませんでした: ${e.message}"
        }
    }
}
