package cc.draravan.nativeapp.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import cc.draravan.nativeapp.domain.ChatAIReplyController
import cc.draravan.nativeapp.domain.NativeMessage

@Composable
fun ChatAIReplyDialog(
    controller: ChatAIReplyController,
    source: NativeMessage,
    currentDraft: String,
    use: (String) -> Unit,
    dismiss: () -> Unit,
) {
    val state = controller.state.collectAsState()
    // Keyed by the source message's UI key, so draft, edit flag and mode reset when another
    // message is shown and survive configuration changes. currentDraft seeds the draft only when
    // this state is first created; later values of it are ignored.
    val draft = rememberSaveable(getChatUiKey(source)) { mutableStateOf(currentDraft) }
    val editing = rememberSaveable(getChatUiKey(source)) { mutableStateOf(false) }
    val mode = rememberSaveable(getChatUiKey(source)) { mutableStateOf("natural") }

    // Refresh runs once per controller instance; passing a different controller cancels this run
    // and starts a new one.
    LaunchedEffect(controller) {
        controller.refresh()
    }

    // Confirm stays disabled while a reply is busy or its result is blank.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirmClick(use, dismiss, state) },
                enabled = readReplyState(state).result.isNotBlank() && !readReplyState(state).busy,
            ) {
                Text("使用")
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss,
            ) {
                Text("关闭")
            }
        },
        title = {
            Text(if (source.outgoing) "AI 润色我的文字" else "AI 回复")
        },
        text = {
            chatAIReplyDialogContent(
                message = source,
                draft = draft,
                controller = controller,
                mode = mode,
                editing = editing,
                reply = state,
            )
        },
    )
}

private fun readDraft(
    state: MutableState<String>,
): String = state.value

private fun readFlag(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readMode(
    state: MutableState<String>,
): String = state.value
