/*
 * Key function that ignores its item and returns null for every item.
 */
package cc.draravan.nativeapp.ui

private object MeetingMembersSheetNullKey : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}
