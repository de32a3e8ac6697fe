/*
 * Scrolls the message list to index 0, and only after that animation completes turns follow mode
 * on and clears the new-message flag and count. Because the suspending scroll runs first, a
 * cancelled animation leaves all three states unchanged.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Restores live-tail mode and clears every new-message affordance state together. */
internal suspend fun scrollToLatest(
    messageList: LazyListState,
    followLatest: MutableState<Boolean>,
    hasNewMessages: MutableState<Boolean>,
    newMessageCount: MutableIntState
) {
    messageList.animateScrollToItem(0)
    followLatest.value = true
    hasNewMessages.value = false
    newMessageCount.intValue = 0
}
