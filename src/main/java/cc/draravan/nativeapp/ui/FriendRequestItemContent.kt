/*
 * Renders one row of a lazy friend-request list. The holder class carries the full request list,
 * the app model and state, and the shared outgoing toggle, and the invoke extension draws the
 * entry at a given index. The peer's avatar, name and UID come from the request's nested peer
 * object. The row's status text is computed from the whole request.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.FriendParityPolicy

import org.json.JSONObject

// One row of the friend request list; accept/decline only for pending incoming requests.
internal class FriendRequestItemContent(
    val items: List<JSONObject>,
    val model: AppModel,
    val state: AppState,
    val outgoing: MutableState<Boolean>,
)

@Composable
internal fun FriendRequestItemContent.invoke(scope: LazyItemScope, index: Int) {
    /**
     * The index must lie within items, otherwise the list lookup throws. The peer is read once and
     * reused for the avatar, the name and the UID.
     */
    val item = items[index]; val peer = item.map("peer")
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
        Avatar(peer.str("avatarDataUrl"), 42)
        // Weight 1f lets the text column take all width left after the avatar and any buttons, so
        // long names never push the buttons off screen.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) { Text(peer.name()); Text("UID ${peer.str("uid")} · ${FriendParityPolicy.status(item)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Buttons appear only when the outgoing toggle is off and the raw status is exactly
        // "pending". remember runs acceptRequest or declineRequest only when the model or the item
        // changes, and keeps the returned click handler across recompositions. Both buttons are
        // disabled while state.loading is true.
        if (!outgoing.value && item.str("status") == "pending") { TextButton(onClick = remember(model, item) { AcceptFriendAction(model, item) }, enabled = !state.loading) { acceptLabel() }; TextButton(onClick = remember(model, item) { RejectFriendAction(model, item) }, enabled = !state.loading) { rejectLabel() } }
    }
}
