/*
 * Value holder for a conversation's scroll flag, index, offset and optional anchor id.
 */
package cc.draravan.nativeapp.ui

internal data class ConversationViewport(
    val scrolling: Boolean,
    val index: Int,
    val offset: Int,
    val anchorId: String?,
)
