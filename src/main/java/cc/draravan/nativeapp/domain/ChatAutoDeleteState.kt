/*
 * Immutable view state: the last validated response plus the busy, confirmed and notice flags.
 */
package cc.draravan.nativeapp.domain

import org.json.JSONObject

data class ChatAutoDeleteState(
    val snapshot: JSONObject? = null,
    val busy: Boolean = false,
    val confirmed: Boolean = false,
    val notice: String = "",
)
