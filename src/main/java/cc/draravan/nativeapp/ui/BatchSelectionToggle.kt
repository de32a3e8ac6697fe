/*
 * Adapts a Boolean callback, such as a checkbox change, to the shared batch toggle for one
 * message, keeping the scope, state holders and snackbar bound to that message.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.domain.NativeMessage

import kotlinx.coroutines.CoroutineScope

internal class BatchSelectionToggle(
  private val message: NativeMessage,
  private val scope: CoroutineScope,
  private val batchBusy: MutableState<Boolean>,
  private val batchSelection: MutableState<Set<String>>,
  private val snackbar: SnackbarHostState,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    scope.toggleBatch(
      batchBusy = batchBusy,
      batchSelection = batchSelection,
      snackbar = snackbar,
      message = message,
    )
  }

}
