package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.draravan.nativeapp.domain.ChatAIReplyController
import cc.draravan.nativeapp.domain.ChatSticker
import cc.draravan.nativeapp.domain.NativeMessage

// This file shows part 7 of the top-level functions of ChatParityViews.kt. It holds the
// AI reply dialog's text, generate and apply-result helpers and the sticker picker with its dialog.
// Members used here but declared in other parts:
//   private fun chatAIReplyDialogLambda59(state: MutableState<String>): String
//   private fun chatAIReplyDialogLambda63(state: MutableState<Boolean>): Boolean
//   private fun chatAIReplyDialogLambda67(state: MutableState<String>): String
//   private fun chatAIReplyDialogLambda56(state: State<ChatAIReplyState>): ChatAIReplyState
//   @Composable private fun chatStickerPickerLambda110Lambda109(state: MutableState<String>, send: (ChatSticker) -> Unit, dismiss: () -> Unit)

// Style option label, marked with a check when it is the selected style.
@Composable
private fun RowScope.chatAIReplyDialogLambda89Lambda88Lambda81Lambda80Lambda79(
    style: String,
    item: String,
    selectedStyle: MutableState<String>
) {
    // Only an exact match with the selected style gets the check mark.
    Text("$style${if (chatAIReplyDialogLambda67(selectedStyle) == item) " ✓" else ""}")
}

private fun chatAIReplyDialogLambda89Lambda88Lambda86Lambda85(
    controller: ChatAIReplyController,
    message: NativeMessage,
    promptState: MutableState<String>,
    selectedStyle: MutableState<String>,
    flagState: MutableState<Boolean>
) {
    // Prompt, style and flag are read at click time, so generation uses their current values.
    controller.generate(
        message,
        chatAIReplyDialogLambda59(promptState),
        chatAIReplyDialogLambda67(selectedStyle),
        chatAIReplyDialogLambda63(flagState)
    )
}

// Hands the generated result over, then closes the dialog.
private fun chatAIReplyDialogLambda72Lambda71Lambda70(
    apply: (String) -> Unit,
    dismiss: () -> Unit,
    state: State<ChatAIReplyState>
) {
    // The result is read when this runs, so apply gets the latest state before the dialog closes.
    apply(chatAIReplyDialogLambda56(state).result)
    dismiss()
}

@Composable
fun ChatStickerPicker(
    send: (ChatSticker) -> Unit,
    dismiss: () -> Unit
) {
    // The picker opens on the "daily" pack, and rememberSaveable keeps the chosen pack across
    // configuration changes such as rotation.
    val pack = rememberSaveable { mutableStateOf("daily") }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .navigationBarsPadding()
        ) {
            chatStickerPickerLambda110Lambda109(pack, send, dismiss)
        }
    }
}

private fun chatStickerPickerLambda93(state: MutableState<String>): String = state.value
