/*
 * Maps a lazy-list index to contentType applied to that index's entry in items.
 */
package cc.draravan.nativeapp.ui

private class ChatStickerPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
