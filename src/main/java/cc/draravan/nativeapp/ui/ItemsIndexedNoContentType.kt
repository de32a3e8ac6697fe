/*
 * Returns null for every index, but items[i] is still read, so an out-of-range index throws.
 */
package cc.draravan.nativeapp.ui

internal class ItemsIndexedNoContentType(
    private val items: List<Any>,
) : (Int) -> Nothing? {
    override fun invoke(i: Int): Nothing? {
        items.get(i)
        return null
    }
}
