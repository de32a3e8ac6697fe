/*
 * Click action that resolves a conversation row's current target and opens the matching screen. A
 * group target goes into the group holder and clears peer before navigating to "group". Any other
 * target goes into the peer holder before navigating to "conversation".
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.domain.ConversationRow
import org.json.JSONObject

internal class OpenChatAction(
    private val isGroup: Boolean,
    private val state: AppState,
    private val item: ConversationRow,
    private val group: MutableState<JSONObject?>,
    private val peer: MutableState<JSONObject?>,
    private val focus: FocusManager,
    private val model: AppModel,
    private val route: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // A null target ends the action with no state change and no navigation.
        val target = currentTarget(isGroup, state, item) ?: return
        if (isGroup) {
            group.value = target
            peer.value = null
            navigate(focus, model, group, peer, route, "group")
        } else {
            // The group holder is left unchanged when a peer is opened.
            peer.value = target
            navigate(focus, model, group, peer, route, "conversation")
        }
    }
}
