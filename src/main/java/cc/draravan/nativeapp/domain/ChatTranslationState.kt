package cc.draravan.nativeapp.domain

import org.json.JSONObject

/**
 * What ChatTranslationController publishes: the service check, the user's consent and automatic
 * choice, the target language, and one result per message key.
 */
data class ChatTranslationState(
    val checking: Boolean = false,
    val config: JSONObject = JSONObject(),
    val notice: String = "",
    val language: String = "",
    val authorized: Boolean = false,
    val automatic: Boolean = false,
    val results: Map<String, ChatTranslationResult> = emptyMap(),
)

/** A translation of one message, tied to the fingerprint of the text it was made for; busy until it ends. */
data class ChatTranslationResult(
    val fingerprint: String,
    val text: String = "",
    val error: String = "",
    val busy: Boolean = true,
)
