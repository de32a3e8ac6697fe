/*
 * Turns a per-item key function into a key lookup by list index.
 */
package cc.draravan.nativeapp.ui

private class MeetingMembersSheetKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
