package cc.draravan.nativeapp.ui

/**
 * Turns a per-item key function into an index lookup. An out-of-range index throws.
 */
private class ItemKeyLookup<T>(
  private val key: Function1<T, Any?>,
  private val items: List<T>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
