/*
 * Maps an index to a key built from both that index and items[i].
 */
package cc.draravan.nativeapp.ui

internal class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items.get(i))
    }
}
