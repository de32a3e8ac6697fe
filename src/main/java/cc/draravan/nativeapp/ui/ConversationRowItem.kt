/*
 * Renders one row of the chat list and builds the swipe callback for that row. ConversationRowItem
 * reads the unread count from AppState and checks whether the row's key is in the pinned set. It
 * shows the avatar, the name, the last-message subtitle, the time and a capped badge. A long press
 * opens a menu that writes the pin flag through the model's conversation preferences, under the
 * signed-in account's id. swipeToDismiss returns the confirm-value callback for a
 * SwipeToDismissBox: an end-to-start swipe stores a (isGroup, target) pair in the caller's
 * deleteTarget state, and the callback returns false on every value.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ConversationRow
import org.json.JSONObject

/** One row of the chat list: avatar, name, last message, time and the unread count. */
@Composable
internal fun ConversationRowItem(
    item: ConversationRow,
    pinnedChats: Set<String>,
    open: () -> Unit,
    isGroup: Boolean,
    state: AppState,
    groupDelegate: MutableState<JSONObject?>,
    peerDelegate: MutableState<JSONObject?>,
    model: AppModel,
) {
    // A chat with no entry in unreadCounts counts as 0, which hides the badge.
    val unread = state.unreadCounts[item.key] ?: 0
    val pinned = item.key in pinnedChats
    // A long press offers pinning the chat to the top, or unpinning it.
    var menu by remember { mutableStateOf(false) }
    // Pinned rows keep a tinted background so they stand apart from the others.
    Row(
        Modifier.fillMaxWidth()
            .background(if (pinned) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.background)
            .combinedClickable(onClick = open, onLongClick = { menu = true })
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .testTag("conversation-${item.key}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is drawn at size 48, matching the row's fixed left slot.
        Avatar(item.avatar, 48)
        // Weight 1f gives this column all the width left over, so the time column keeps its
        // natural width at the right edge.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Group rows get a "# " prefix before the name. Name and subtitle are cut to one line
            // with an ellipsis.
            Text((if (isGroup) "# " else "") + item.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.subtitle, color = MutedText, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Falls back to the date when the time text is blank.
            Text(item.time.ifBlank { item.date }, color = MutedText, style = MaterialTheme.typography.labelSmall)
            // Counts above 99 are capped: 150 shows "99+", 99 shows "99", and 0 shows no badge.
            if (unread > 0) Badge { Text(if (unread > 99) "99+" else unread.toString()) }
        }
        // The menu sits inside the row so it anchors to it. Dismissing it only resets the flag.
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem({ Text(if (pinned) "取消置顶" else "置顶") }, {
                menu = false
                // Writes the inverse of the current state, so the same item pins an unpinned chat
                // and unpins a pinned one. The key is stored under the id read from state.account.
                model.conversationPreferences.pin(str(state.account, "id"), item.key, !pinned)
            })
        }
    }
}

/**
 * A swipe towards the start asks to delete the chat from this device; the row itself never
 * settles dismissed, the confirmation dialog decides.
 */
internal fun swipeToDismiss(
    isGroup: Boolean,
    state: AppState,
    item: ConversationRow,
    deleteTarget: MutableState<Pair<Boolean, JSONObject?>?>,
): (SwipeToDismissBoxValue) -> Boolean = { value ->
    if (value == SwipeToDismissBoxValue.EndToStart) deleteTarget.value = isGroup to currentTarget(isGroup, state, item)
    false
}
