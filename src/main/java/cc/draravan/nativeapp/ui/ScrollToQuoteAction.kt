/*
 * Handles a tap on a quote. Outside batch mode it finds the quoted message in timeline by
 * chatUiKey, highlights that key and animates the list to it; in batch mode it only calls
 * toggleBatch.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.domain.ChatTimelineEntry
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToQuoteAction(
    private val message: NativeMessage,
    private val timeline: List<ChatTimelineEntry>,
    private val scope: CoroutineScope,
    private val batchSelecting: MutableState<Boolean>,
    private val batchBusy: MutableState<Boolean>,
    private val batchSelection: MutableState<Set<String>>,
    private val snackbar: SnackbarHostState,
    private val quote: ChatResolvedQuote,
    private val messageList: LazyListState,
    private val highlightedKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (batchSelecting.value) {
            scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
            return
        }
        val targetKey = quote.targetKey
        // indexOfFirst yields -1 when no entry's message has the key, so nothing is highlighted or
        // scrolled.
        val targetIndex = timeline.indexOfFirst { it.message?.chatUiKey == targetKey }
        if (targetIndex >= 0) {
            scope.launch {
                highlightedKey.value = quote.targetKey
                // The timeline index doubles as the list item index, so a match in the third entry
                // scrolls to item 2.
                messageList.animateScrollToItem(targetIndex)
            }
        }
    }
}
