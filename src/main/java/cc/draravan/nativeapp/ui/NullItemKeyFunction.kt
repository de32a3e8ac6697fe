/*
 * Item-key function that ignores its argument and always returns null.
 */
package cc.draravan.nativeapp.ui

private object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
