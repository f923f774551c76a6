/*
 * Immutable value pairing a numeric id with the text of one phrase.
 */
package org.ralvavia.gazecomm.core

data class Phrase(val id: Int, val text: String)
