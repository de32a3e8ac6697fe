package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatAutoDeleteController
import cc.draravan.nativeapp.domain.ChatAutoDeletePolicy
import org.json.JSONObject

@Composable
private fun ChatAutoDeleteDialogContent(
    controller: ChatAutoDeleteController,
    state: State<ChatAutoDeleteState>,
    selection: MutableState<Pair<Int, Int>?>,
) {
    Column {
        Text("开启后开始倒计时，到期一次性清空你和对方的全部聊天记录，包括开启前的历史。不是每条消息分别计时。")
        // A null snapshot or a snapshot without a "policy" object hides both the status line and
        // the period buttons, leaving only the notice and close controls.
        val policy: JSONObject? = chatAutoDeleteState(state).snapshot?.let { map(it, "policy") }
        if (policy != null) {
            // Only "scheduled" and "cleared" get their own text; any other or missing status reads
            // as off.
            Text(
                if (str(policy, "status") == "scheduled") "共同到期时间：${str(policy, "expiresAt")}\n到期前任一方可关闭或重新设置。"
                else if (str(policy, "status") == "cleared") "上次自动清理已执行，计时已关闭。" else "当前已关闭",
                Modifier.padding(vertical = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // One button per selectable period; choosing one records it together with the policy revision.
            ChatAutoDeletePolicy.days.forEach { days ->
                TextButton(
                    onClick = remember(days, policy) { { setChatAutoDeleteSelection(selection, days to policy.optInt("revision")) } },
                    enabled = chatAutoDeleteState(state).confirmed && !chatAutoDeleteState(state).busy,
                    content = { Text((if (days == 0) "关闭" else "$days 天") + if (policy.optInt("days") == days) " ✓" else "") },
                )
            }
        }
        if (chatAutoDeleteState(state).busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (chatAutoDeleteState(state).notice.isNotBlank()) {
            Text(chatAutoDeleteState(state).notice, color = MaterialTheme.colorScheme.error)
        }
        // Closing is disabled while a change is in flight.
        TextButton(onClick = remember(controller) { controller::close }, enabled = !chatAutoDeleteState(state).busy, content = { Text("关闭") })
    }
}

private fun applyChatAutoDeleteChange(
    controller: ChatAutoDeleteController,
    days: Int,
    revision: Int,
    selection: MutableState<Pair<Int, Int>?>,
) {
    // The pending selection is cleared before the change is sent, so it is consumed once even if
    // change() fails. The revision passed is the one captured when the period was chosen.
    setChatAutoDeleteSelection(selection, null)
    controller.change(days, revision)
}
