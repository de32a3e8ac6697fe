/*
 * Returns key applied to the items entry at a lazy-list index.
 */
package cc.draravan.nativeapp.ui

private class ChatStickerPickerKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
