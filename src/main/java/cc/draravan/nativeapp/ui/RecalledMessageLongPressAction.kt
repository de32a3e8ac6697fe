/*
 * A long-press handler for a recalled message that branches like a plain tap: in selection mode it
 * toggles batch membership, and otherwise it stores the message in selected.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.domain.NativeMessage

import kotlinx.coroutines.CoroutineScope

internal class RecalledMessageLongPressAction(
  private val message: NativeMessage,
  private val batchSelecting: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val batchBusy: MutableState<Boolean>,
  private val batchSelection: MutableState<Set<String>>,
  private val snackbar: SnackbarHostState,
  private val selected: MutableState<NativeMessage?>,
) : () -> Unit {
  override fun invoke() {
    // batchSelecting is read at invoke time, not at construction, so one instance follows mode
    // changes.
    if (batchSelecting.value) scope.toggleBatch(
      batchBusy,
      batchSelection,
      snackbar,
      message,
    ) else selected.value = message
  }

}
