package cc.draravan.nativeapp.domain

/** A laid-out chat row: its message id, top offset and height in the list's viewport. */
data class ChatViewportItem(val id: String, val offset: Int, val size: Int)
