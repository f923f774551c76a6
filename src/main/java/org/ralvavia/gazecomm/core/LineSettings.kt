package org.ralvavia.gazecomm.core

/**
 * A blank channelAccessToken makes sending fall back to sharing through the LINE app.
 */
data class LineSettings(
    val enabled: Boolean,
    val messagePrefix: String,
    val channelAccessToken: String,
)
