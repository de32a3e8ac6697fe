package cc.draravan.nativeapp.ui

/**
 * Returns null for every argument.
 */
internal object DefaultItemKey : Function1<Any?, Void?> {
  override fun invoke(p1: Any?): Void? = null
}
