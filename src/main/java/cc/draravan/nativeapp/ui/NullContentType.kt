/*
 * Content-type function that returns null for every item it is given.
 */
package cc.draravan.nativeapp.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
