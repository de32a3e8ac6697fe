/*
 * Plain value holding a quote's sender name and preview text, plus an optional target key.
 */
package cc.draravan.nativeapp.ui

data class ChatResolvedQuote(
    val senderName: String,
    val preview: String,
    val targetKey: String? = null,
)
