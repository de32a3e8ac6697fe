/*
 * A suspending predicate that reports whether any timeline entries have loaded; an empty list
 * yields false.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.domain.ChatTimelineEntry

private class HasLoadedEntries : suspend (List<ChatTimelineEntry>) -> Boolean {
  override suspend operator fun invoke(entries: List<ChatTimelineEntry>): Boolean {
    return entries.isNotEmpty()
  }

}
