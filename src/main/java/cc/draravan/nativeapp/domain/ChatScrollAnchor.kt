/*
 * Holds a list position as an item index plus a pixel offset within it.
 */
package cc.draravan.nativeapp.domain

data class ChatScrollAnchor(val index: Int, val offset: Int)
