/*
 * Double-tap handler whose batch check, haptic and selection steps match LongPressAction; as a ()
 * -> Unit it can be handed straight to a gesture callback.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Double tap on a message bubble. Batch mode only toggles membership, with no haptic. Otherwise
 * it vibrates and selects message.
 */
internal class MessageBubbleDoubleTapAction(
    private val message: NativeMessage,
    private val haptic: HapticFeedback,
    private val batchSelecting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val batchBusy: MutableState<Boolean>,
    private val batchSelection: MutableState<Set<String>>,
    private val snackbar: SnackbarHostState,
    private val selected: MutableState<NativeMessage?>,
) : () -> Unit {
    override fun invoke() {
        if (batchSelecting.value) {
            scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
            // Returning here leaves selected untouched, so in batch mode only toggleBatch sees the
            // message.
            return
        }
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Assigning selected replaces any message chosen earlier; the field holds one message at a
        // time.
        selected.value = message
    }
}
