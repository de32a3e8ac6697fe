/*
 * Handles a long press but ignores any message whose chatUiKey is in removingIds. For any other
 * message it vibrates, then either passes the message to toggleBatch or sets selected.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.CoroutineScope

internal class LongPressIfNotRemovingAction(
    private val message: NativeMessage,
    private val haptic: HapticFeedback,
    private val removingIds: MutableState<Set<String>>,
    private val batchSelecting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val batchBusy: MutableState<Boolean>,
    private val batchSelection: MutableState<Set<String>>,
    private val snackbar: SnackbarHostState,
    private val selected: MutableState<NativeMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Returning before the haptic call means a message being removed gives no feedback at all.
        if (message.chatUiKey in removingIds.value) return
        // Vibrating before the batch check makes batch toggles vibrate too, unlike the other
        // long-press actions.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (batchSelecting.value) {
            scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
            return
        }
        selected.value = message
    }
}
