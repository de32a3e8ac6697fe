package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatAIReplyController
import cc.draravan.nativeapp.domain.NativeMessage

// Body of the AI reply dialog: the scrolling column with the text field, the tone
// buttons, the consent checkbox, status text and the submit button.
@Composable
private fun ChatAIReplyBody(
  message: NativeMessage,
  draft: MutableState<String>,
  controller: ChatAIReplyController,
  tone: MutableState<String>,
  agreed: MutableState<Boolean>,
  reply: State<ChatAIReplyState>,
) {
  // Scrolls so the submit button stays reachable when the error or result text grows the dialog.
  Column(Modifier.verticalScroll(rememberScrollState())) {
    Text(
      str(message.payload, "text"),
      style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
      value = draft.value,
      onValueChange = { draft.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("我的意图") },
      maxLines = 3,
    )
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      listOf(
        "natural" to "自然",
        "brief" to "简短",
        "polite" to "礼貌",
      ).forEach { (value, label) ->
        TextButton(onClick = { tone.value = value }) {
          // Trimmed before comparing, so a stored tone with stray spaces still gets the check
          // mark. Only one of the three values can be marked at a time.
          Text(if (tone.value.trim() == value) "$label ✓" else label)
        }
      }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Disabled while busy, so consent cannot be withdrawn in the middle of a request.
      Checkbox(
        checked = agreed.value,
        onCheckedChange = { agreed.value = it },
        enabled = !reply.value.busy,
      )
      Text(
        "本次仅将这条文字、我的意图和语气通过 DRARAVAN 交给 OpenAI。不会上传其他聊天记录，不会自动发送。",
        style = MaterialTheme.typography.bodySmall,
      )
    }
    if (reply.value.busy) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // A blank error means there is nothing to show.
    if (reply.value.error.isNotBlank()) {
      Text(reply.value.error, color = MaterialTheme.colorScheme.error)
    }
    // Submitting needs all three: consent ticked, no request in flight, and the config reporting
    // the feature as available.
    TextButton(
      enabled = agreed.value && !reply.value.busy && reply.value.config.optBoolean("available"),
      onClick = {
        submitReply(
          controller = controller,
          message = message,
          draft = draft,
          tone = tone,
          agreed = agreed,
        )
      },
    ) {
      // Only the label changes when retry is set. The click still goes through the same
      // submitReply call.
      Text(if (reply.value.retry) "重试原请求" else "生成草稿")
    }
    if (reply.value.result.isNotBlank()) {
      Text(reply.value.result, modifier = Modifier.padding(vertical = 12.dp))
    }
  }
}
