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
    private val groupDelegate: MutableState<JSONObject?>,
    private val peerDelegate: MutableState<JSONObject?>,
    private val focus: FocusManager,
    private val model: AppModel,
    private val routeDelegate: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // A null target opens nothing and changes no state.
        val target = currentTarget(isGroup, state, item) ?: return
        if (isGroup) {
            groupDelegate.value = target
            // Opening a group clears the peer. Opening a peer leaves the group value as it is.
            peerDelegate.value = null
            navigate(focus, model, groupDelegate, peerDelegate, routeDelegate, "group")
        } else {
            peerDelegate.value = target
            navigate(focus, model, groupDelegate, peerDelegate, routeDelegate, "conversation")
        }
    }
}
