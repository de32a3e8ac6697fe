package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.EmailAuthState
import cc.draravan.nativeapp.resetPasswordWithEmail
import cc.draravan.nativeapp.sendEmailAuth
import org.json.JSONObject

private fun sendEmailCodeClick(model: AppModel, emailState: MutableState<String>) {
    sendEmailAuth(model, email(emailState))
}

@Composable
private fun RowScope.resendCodeLabel(state: EmailAuthState, deadlineState: MutableLongState) {
    val seconds = state.resendSeconds(resendDeadline(deadlineState))
    Text(
        when {
            // A running countdown takes priority over both other labels; a blank challengeId means
            // no code has been requested yet.
            seconds > 0 -> "${seconds}秒后重发"
            state.challengeId.isBlank() -> "获取验证码"
            else -> "重新获取"
        },
    )
}

private fun submitAuth(
    model: AppModel,
    modeState: MutableState<String>,
    accountState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    codeState: MutableState<String>,
) {
    // Any mode other than "register" or "recovery" is treated as login.
    when (authMode(modeState)) {
        "register" -> model.beginRegistration(
            account(accountState), email(emailState),
            password(passwordState), confirmPassword(confirmPasswordState),
        )
        "recovery" -> resetPasswordWithEmail(
            model, email(emailState), confirmPassword(confirmPasswordState), password(passwordState),
        ) {
            // After a successful reset, clear the inputs and return to the login mode
            setPassword(passwordState, "")
            setCode(codeState, "")
            setConfirmPassword(confirmPasswordState, "")
            // Switch the mode last, once the recovery inputs are empty.
            setAuthMode(modeState, "login")
        }
        else -> model.login(account(accountState), password(passwordState), confirmPassword(confirmPasswordState))
    }
}

@Composable
private fun LegacyRecoveryKeyDialog(model: AppModel, state: AppState, registration: JSONObject) {
    SecretWindow()
    // Keyed on the registration, so a new key always starts with the box unchecked instead of
    // keeping an earlier confirmation.
    val checkedState = remember(registration) { mutableStateOf(false) }
    val checked = checkedState.value
    val context = LocalContext.current
    // onDismissRequest does nothing, so back presses and taps outside cannot close the dialog; the
    // user has to leave it through the confirm button.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
        title = { Text("新登录密钥") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("旧密钥已失效。请离线保存新密钥，不要发给他人。")
                // Makes the key selectable by hand as well as through the copy button.
                SelectionContainer {
                    Text(registration.str("recoveryKey"), modifier = Modifier.padding(vertical = 16.dp))
                }
                TextButton(onClick = {
                    copy(context, registration.str("recoveryKey"), true)
                }) { Text("复制新密钥") }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = checked, onCheckedChange = { checkedState.value = it })
                    Text("我已安全保存")
                }
            }
        },
        confirmButton = { legacyRecoveryKeyDialogBody(model, state, checkedState) },
    )
}
