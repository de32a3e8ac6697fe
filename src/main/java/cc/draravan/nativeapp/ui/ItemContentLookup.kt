/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package cc.draravan.nativeapp.ui

private class ItemContentLookup<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
