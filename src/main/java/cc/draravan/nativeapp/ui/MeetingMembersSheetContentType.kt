/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package cc.draravan.nativeapp.ui

private class MeetingMembersSheetContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
