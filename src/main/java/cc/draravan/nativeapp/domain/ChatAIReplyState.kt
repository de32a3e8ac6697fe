/*
 * Holds an AI reply's progress, result, error, config and retry flag, with empty or false
 * defaults.
 */
package cc.draravan.nativeapp.domain

import org.json.JSONObject

data class ChatAIReplyState(
    val busy: Boolean = false,
    val result: String = "",
    val error: String = "",
    val config: JSONObject = JSONObject(),
    val retry: Boolean = false,
)
