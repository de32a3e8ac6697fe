/*
 * Holds a chat draft's text and revision with load and save flags; a new state starts loading.
 */
package cc.draravan.nativeapp.domain

data class ChatDraftState(
    val text: String = "",
    val revision: Long = 0,
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val saving: Boolean = false,
    val saveFailed: Boolean = false,
)
