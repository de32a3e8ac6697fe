/*
 * Carries the repository, consent string, history entries and pending-AI flag together as one
 * immutable value.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import org.json.JSONObject

data class PreparedSession(
    val repository: ChatRepository,
    val consent: String,
    val history: List<JSONObject>,
    val hasPendingAI: Boolean,
)
