/*
 * Holds the emergency contact name, phone number and sound flag.
 */
package org.ralvavia.gazecomm.core

data class EmergencySettings(
    val contactName: String,
    val phoneNumber: String,
    val soundEnabled: Boolean,
)
