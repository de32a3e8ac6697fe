package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.recoverAccount

private typealias AuthLabels = AccountScreenLabels

/**
 * Resets the password of an older account with its recovery key. The server answers with a new
 * key, which replaces the old one and is shown once, under a secure window, to be saved.
 */
@Composable
fun RecoveryDialog(model: AppModel, state: AppState, dismiss: () -> Unit) {
    val uid = rememberSaveable { mutableStateOf("") }
    // Secrets use plain remember, so they are never written into saved instance state.
    val key = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val context = LocalContext.current
    val close = { model.state.value = model.state.value.copy(recovery = null); dismiss() }
    val recovery = state.recovery
    if (recovery != null) {
        SecretWindow()
        AlertDialog(
            onDismissRequest = {},
            title = AuthLabels.saveRecoveryKeyTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("UID ${recovery.str("uid")}")
                    SelectionContainer { Text(recovery.str("recoveryKey"), style = MaterialTheme.typography.titleMedium) }
                    TextButton({ copy(context, recovery.str("recoveryKey"), true) }, content = AuthLabels.copyRecoveryKeyLabel)
                }
            },
            confirmButton = { TextButton(close, content = AuthLabels.savedContinueLabel) },
        )
        return
    }
    AlertDialog(
        onDismissRequest = { if (!state.loading) close() },
        title = { Text("使用恢复密钥重置密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DraravanField(uid.value, { uid.value = it }, Modifier.fillMaxWidth().testTag("recovery-uid"), !state.loading, label = { Text("UID") }, singleLine = true)
                DraravanField(key.value, { key.value = it }, Modifier.fillMaxWidth().testTag("recovery-key"), !state.loading, label = { Text("恢复密钥") }, singleLine = true)
                DraravanField(password.value, { password.value = it }, Modifier.fillMaxWidth().testTag("recovery-password"), !state.loading, label = { Text("新密码（至少8位）") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                DraravanField(confirm.value, { confirm.value = it }, Modifier.fillMaxWidth(), !state.loading, label = AuthLabels.repeatNewPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = {
            TextButton(
                { model.dismissError(); model.recoverAccount(uid.value, key.value, password.value) { key.value = ""; password.value = ""; confirm.value = "" } },
                enabled = !state.loading && uid.value.isNotBlank() && key.value.isNotBlank() && password.value.length >= 8 && password.value == confirm.value,
            ) { Text("重置密码") }
        },
        dismissButton = { TextButton(close, enabled = !state.loading, content = AuthLabels.cancelLabel) },
    )
}
