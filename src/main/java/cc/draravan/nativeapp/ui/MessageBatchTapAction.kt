/*
 * A tap handler that toggles this message's batch membership only while batch selection mode is
 * on.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.domain.NativeMessage

import kotlinx.coroutines.CoroutineScope

internal class MessageBatchTapAction(
  private val message: NativeMessage,
  private val batchSelecting: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val batchBusy: MutableState<Boolean>,
  private val batchSelection: MutableState<Set<String>>,
  private val snackbar: SnackbarHostState,
) : () -> Unit {
  override fun invoke() {
    // Outside selection mode the tap does nothing, so a tap here never starts batch selection.
    if (batchSelecting.value) scope.toggleBatch(
      batchBusy,
      batchSelection,
      snackbar,
      message,
    )
  }

}
