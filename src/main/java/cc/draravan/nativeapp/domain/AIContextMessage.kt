/*
 * One conversation turn, given as a role string and its text.
 */
package cc.draravan.nativeapp.domain

data class AIContextMessage(val role: String, val text: String)
