/*
 * Renders one conversation row of a lazy list, picked by index, and connects it to opening and
 * deleting chats. It builds an OpenChatAction that writes the chosen group or peer into the shared
 * holders and navigates, then passes it to ConversationRowItem. Group rows are drawn as they are.
 * Other rows get a swipe handler from swipeToDismiss, which is given the delete-target holder.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.domain.ConversationRow
import org.json.JSONObject

internal class ConversationRowContent(
  private val items: List<ConversationRow>,
  private val state: AppState,
  private val groupDelegate: MutableState<JSONObject?>,
  private val peerDelegate: MutableState<JSONObject?>,
  private val focusManager: FocusManager,
  private val model: AppModel,
  private val routeDelegate: MutableState<String>,
  private val pinnedChats: Set<String>,
  private val deleteTargetDelegate: MutableState<Pair<Boolean, JSONObject?>?>
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
      val item = items[index]
      val isGroup = item.isGroup
      // The action is kept across recompositions and rebuilt only when one of these keys changes;
      // pinnedChats and deleteTargetDelegate are not keys, since the action does not take them.
      val open = remember(isGroup, state, item, groupDelegate, peerDelegate, focusManager, model, routeDelegate) {
        OpenChatAction(isGroup, state, item, groupDelegate, peerDelegate, focusManager, model, routeDelegate)
      }
      val content: @Composable (() -> Unit) =  {
        ConversationRowItem(item, pinnedChats, open, isGroup, state, groupDelegate, peerDelegate, model)
      }
      // Group rows are shown without swipe-to-dismiss.
      if (isGroup) {
        content()
      } else {
        // Only isGroup, state and item are keys, so a new deleteTargetDelegate on its own keeps
        // the earlier handler.
        val swipe: (SwipeToDismissBoxValue) -> Boolean = remember(isGroup, state, item) {
          swipeToDismiss(isGroup, state, item, deleteTargetDelegate)
        }
        // The handler is passed as confirmValueChange, so its Boolean result decides whether each
        // swipe state change is accepted.
        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = swipe)
        // Start-to-end swiping is turned off, so only an end-to-start swipe can dismiss the row.
        SwipeToDismissBox(
          state =dismissState,
          backgroundContent = DraravanAppLabels.swipeDeleteBackground,
          enableDismissFromStartToEnd = false,
        ) {
          content()
        }
      }
    }
}
