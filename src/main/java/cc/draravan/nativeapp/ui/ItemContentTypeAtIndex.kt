/*
 * Turns a per-item content-type function into one that takes an index, by looking up items[i]
 * first.
 */
package cc.draravan.nativeapp.ui

internal class ItemContentTypeAtIndex(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return contentType(items.get(i))
    }
}
