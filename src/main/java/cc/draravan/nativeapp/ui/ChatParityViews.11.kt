package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.NativeMessage
import org.json.JSONObject

// Dialog that offers deleting a message for this account only or, for own messages, for both sides.
@Composable fun ChatDeletionChoices(message: NativeMessage, policy:JSONObject, busy:Boolean, error:String, onRetry:()->Unit, onSelf: () -> Unit, onBoth: () -> Unit, onDismiss: () -> Unit) {
    // Delete-for-me stays disabled while busy, after an error, or unless the policy has version 1
    // and "self" true; a missing key reads as 0 or false, so an empty policy disables it.
    // Both-sides deletion appears only for outgoing messages, and cancel remains enabled even
    // while busy.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(ChatParityText.deleteMessage) }, text = { Column { Text("\u4ec5\u4e3a\u6211\u5220\u9664\u4f1a\u4ece\u672c\u8d26\u53f7\u7684\u804a\u5929\u8bb0\u5f55\u79fb\u9664\u8fd9\u6761\u6d88\u606f\u3002\u81ea\u5df1\u53d1\u9001\u7684\u6d88\u606f\u53ef\u6309\u670d\u52a1\u5668\u6743\u9650\u4e3a\u53cc\u65b9\u5220\u9664\u3002"); ChatDeletionPermissionNotice(busy,error,policy,onRetry) } }, confirmButton = { TextButton(onClick = onSelf, enabled=!busy && error.isBlank() && policy.optInt("version")==1 && policy.optBoolean("self") && ChatMessagePolicy.deletable(message)) { Text(ChatParityText.deleteForMe) } }, dismissButton = { Row { if (message.outgoing) TextButton(onClick = onBoth, enabled=!busy && error.isBlank() && ChatMessagePolicy.permitsBoth(policy,message)) { Text(ChatParityText.deleteForBoth) }; TextButton(onClick = onDismiss) { Text(ChatParityText.cancel, color = Color(0xFF8A8AFF)) } } })
}
