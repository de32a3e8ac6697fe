package cc.draravan.nativeapp.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as ItemKeyLookup, but yields the item's content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
