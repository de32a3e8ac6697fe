/*
 * Reports the message ids that are on screen. Notifications hear of them at once, and after a
 * short pause the model is asked to mark them read under a guard.
 */
package cc.draravan.nativeapp.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.WindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.ChatMessageNotifications
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.markVisibleRead

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

internal class VisibleReadReporter(
  private val context: Context,
  private val draftAccount: String,
  private val notificationVisibilityOwner: String,
  private val model: AppModel,
  private val uid: String?,
  private val groupId: String,
  private val owner: LifecycleOwner,
  private val windowInfo: WindowInfo,
  private val messageList: LazyListState,
  private val positionReady: MutableState<Boolean>,
  private val resumed: MutableState<Boolean>,
  private val obscured: State<Boolean>,
) : suspend (Set<String>) -> Unit {
  override suspend operator fun invoke(ids: Set<String>) {
    // This runs before the empty check, so an empty set is reported too.
    ChatMessageNotifications.visible(
      context,
      draftAccount,
      notificationVisibilityOwner,
      ids,
    )
    // Past this point, uid!! throws if uid is null.
    if (ids.isEmpty()) return
    var active = true
    try {
      // Cancelling during this 180 ms delay skips the marking.
      delay(180)
      model.markVisibleRead(uid!!, groupId, draftAccount, ids) {
        // The guard needs this call to still be active, the lifecycle resumed, the account id
        // equal to draftAccount and the same ids still visible.
        active &&
          owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
          model.state.value.account?.str("id") == draftAccount &&
          visibleReadIds(
            windowInfo = windowInfo,
            messageList = messageList,
            positionReady = positionReady,
            resumed = resumed,
            obscured = obscured,
          ) == ids
      }
      // Waiting here keeps active true until cancellation; the finally block then clears it, so
      // the guard returns false.
      awaitCancellation()
    } finally {
      active = false
    }
  }

}
