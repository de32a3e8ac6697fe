/*
 * Maps an index to the key of items[i] using the given key function.
 */
package cc.draravan.nativeapp.ui

internal class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items.get(i))
    }
}
