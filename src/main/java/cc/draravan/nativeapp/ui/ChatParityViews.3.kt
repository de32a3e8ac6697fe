package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.ChatAutoDeleteController

@Composable
fun ChatAutoDeleteDialog(
    controller: ChatAutoDeleteController,
    dismiss: () -> Unit,
) {
    val state by controller.state.collectAsState()
    var pending by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Refresh runs once per controller and runs again only if a different controller is passed.
    LaunchedEffect(controller) { controller.refresh() }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text("关闭") } },
        title = { Text("双方自动删除") },
        text = {
            val current = state.activeDays
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    when {
                        // The order matters: an in-flight save or clear overrides the
                        // current-state text.
                        state.saving -> "正在提交服务器确认…"
                        state.clearingActive -> "正在关闭自动删除…"
                        current == 0 -> "当前未开启自动删除。"
                        else -> "当前双方约定：$current 天\n到期删除"
                    },
                )
                if (state.remainingMs != null) {
                    // Remaining time rounded up to whole hours.
                    val totalHours = (state.remainingMs!! + 3_599_999).coerceAtLeast(0) / 3_600_000
                    // Example: 90_000_001 ms rounds up to 26 hours and shows as 1天2小时. The clamp
                    // comes after the addition, so any negative remainder shows as 0天0小时.
                    val days = totalHours / 24
                    val hours = totalHours % 24
                    Text("剩余：${days}天${hours}小时")
                    state.nextCleanupAt?.let { Text("下次清除计时：$it") }
                }
                // A desired value of 0 is never announced here; only a positive choice that
                // differs from the active one is.
                if (state.desiredDays != current && state.desiredDays > 0) Text("已选择下一轮 ${state.desiredDays} 天")
                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
                state.options.forEach { row ->
                    val days = row.value
                    // Every option and action is disabled while a save or clear is in progress.
                    val disabled = state.saving || state.clearingActive
                    // Eligible rows go through the confirmation dialog, carrying row.days for its
                    // title and row.value for setDesiredDays. Ineligible rows set the value
                    // directly with no prompt.
                    TextButton(onClick = { if (row.autoDeleteEligible) pending = row.days to row.value else controller.setDesiredDays(days) }, enabled = !disabled) {
                        Text("${row.label}${ChatParityFormat.requiredPlanSuffix(row.minimumPlan)}", color = if (row.autoDeleteEligible) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // A days value of 0 selects the turn-off wording in the confirmation dialog, and
                // the value 0 is what gets passed to setDesiredDays.
                TextButton(onClick = { pending = 0 to 0 }, enabled = !state.saving && !state.clearingActive) { Text("关闭自动删除") }
                TextButton(onClick = controller::save, enabled = !state.saving && !state.clearingActive) { Text(if (state.saving) "保存中…" else "保存本轮设置") }
                state.plan.trim().ifEmpty { null }?.let {
                    Text("高级套餐开通说明：course.example", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                state.message.trim().ifEmpty { null }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                state.error.trim().ifEmpty { null }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
    // Confirmation before enabling or turning off auto-delete.
    pending?.let { (days, value) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton(onClick = { controller.setDesiredDays(value); pending = null }) { Text("确认开启") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("取消") } },
            title = { Text(if (days == 0) "关闭双方自动删除？" else "确认开启 ${days} 天自动删除？") },
            text = { Text(if (days == 0) "关闭后不再按当前计时清空记录，已经删除的内容无法恢复。" else "保存成功后重新开始计时，到期将删除双方全部聊天历史。服务器确认前不会删除任何内容。") },
        )
    }
}
