/*
 * Collects viewport snapshots and updates the scroll-related UI state. It counts scroll starts,
 * remembers the last anchor and tracks whether the list should follow the newest item. It also
 * clears the new-message badge once the view is at the latest item.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import cc.draravan.nativeapp.domain.ChatScrollPolicy

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ViewportScrollTracker<T>(
  private val wasScrolling: Ref.BooleanRef,
  private val keyboard: SoftwareKeyboardController?,
  private val latestThreshold: Int,
  private val scrollGeneration: MutableLongState,
  private val savedAnchorId: MutableState<String?>,
  private val savedAnchorOffset: MutableIntState,
  private val followLatest: MutableState<Boolean>,
  private val hasNewMessages: MutableState<Boolean>,
  private val newMessageCount: MutableIntState,
) : FlowCollector<ConversationViewport> {
  override suspend fun emit(value: ConversationViewport) {
    val (scrolling, index, offset, anchor) = value
    // The generation rises only on a false-to-true edge, so emissions with scrolling false, true,
    // true, false raise it once, and the keyboard is hidden at that same start.
    if (scrolling && !wasScrolling.element) {
      scrollGeneration.longValue = scrollGeneration.longValue + 1L
      keyboard?.hide()
    }
    wasScrolling.element = scrolling
    // A null anchor keeps the previously saved id and offset.
    if (anchor != null) {
      savedAnchorId.value = anchor
      savedAnchorOffset.intValue = offset
    }
    val isAtLatest = ChatScrollPolicy.isAtLatest(index, offset, latestThreshold)
    // Only emissions marked as scrolling change followLatest, so idle emissions never switch it
    // off.
    if (scrolling) followLatest.value = isAtLatest
    if (isAtLatest) {
      hasNewMessages.value = false
      newMessageCount.intValue = 0
    }
  }

}
