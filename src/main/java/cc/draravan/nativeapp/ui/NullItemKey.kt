/*
 * Singleton key function that ignores its argument and returns null for every item.
 */
package cc.draravan.nativeapp.ui

internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? {
        return null
    }
}
