/*
 * A long-press handler for a chat media message that can be used as a () -> Unit. In
 * batch-selection mode it toggles the message like a tap does; otherwise it gives long-press
 * haptic feedback and stores the message in selected.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import cc.draravan.nativeapp.domain.NativeMessage

import kotlinx.coroutines.CoroutineScope

internal class ChatMediaLongPressAction(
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
        // Haptic feedback only happens outside batch mode, so toggling during selection gives no
        // vibration.
        if (batchSelecting.value) scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
        else { haptic.performHapticFeedback(HapticFeedbackType.LongPress); selected.value = message }
    }
}
