package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.contactName
import org.json.JSONObject

@Composable
fun ChatForwardConfirmation(
    message: NativeMessage,
    recipient: JSONObject,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // While busy, outside taps, back and both buttons are ignored, so the dialog stays open until
    // the forward finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        title = { Text("确认转发给 ${contactName(recipient)}？") },
        text = {
            Column {
                Text("收件人：${contactName(recipient)} · UID ${str(recipient, "uid")}")
                Text(
                    ChatMessagePolicy.preview(message),
                    modifier = Modifier.padding(vertical = 12.dp),
                    maxLines = 4,
                )
                Text("确认后会作为一条新消息发送。", style = MaterialTheme.typography.bodySmall)
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { Text("确认") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy) { Text("取消") }
        },
    )
}

@Composable
fun ChatDeletionPermissionNotice(
    busy: Boolean,
    error: String,
    policy: JSONObject,
    retry: () -> Unit,
) {
    // Order decides precedence: a pending check hides any earlier error, and an error hides the
    // policy result.
    when {
        busy -> {
            Text("正在确认删除权限…", style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error.isNotBlank() -> {
            Text(error, color = MaterialTheme.colorScheme.error)
            TextButton(retry) { Text("重试") }
        }
        // optInt and optBoolean return 0 and false for missing keys, so an empty policy shows this
        // notice. Only version 1 with self true renders nothing.
        policy.optInt("version") != 1 || !policy.optBoolean("self") -> {
            Text("服务器暂未允许此删除操作，请稍后重试。", style = MaterialTheme.typography.bodySmall)
            TextButton(retry) { Text("重试") }
        }
    }
}
