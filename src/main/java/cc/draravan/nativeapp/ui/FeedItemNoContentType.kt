/*
 * Content-type function that returns null for any item, so no item gets a type.
 */
package cc.draravan.nativeapp.ui

object FeedItemNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
