/*
 * Key function that returns null for every item it is given.
 */
package cc.draravan.nativeapp.ui

internal object DefaultItemKey : Function1<Any?, Void?> {
  override fun invoke(item: Any?): Void? = null
}
