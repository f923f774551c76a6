package org.ralvavia.gazecomm.core

/**
 * autoStart starts CastServer with the app on this port.
 */
data class CastSettings(
    val autoStart: Boolean,
    val port: Int,
)
