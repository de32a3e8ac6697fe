/*
 * Suspend action that animates the message list to the item index fixed at construction, returning
 * once the scroll ends.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToMessageItem(
    private val messageList: LazyListState,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = messageList.animateScrollToItem(index)
}
