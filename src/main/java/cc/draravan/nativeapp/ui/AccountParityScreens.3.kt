package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.domain.validEmail
import kotlinx.coroutines.delay

@Composable
internal fun AccountParityAuthScreen(
    appState: AppState,
    model: AppModel,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Mode is one of "login", "register" or "recovery"; any other value falls to the login
    // branches of each when. rememberSaveable keeps it, and the fields, across configuration
    // changes.
    var mode by rememberSaveable { mutableStateOf("login") }
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var resetOpen by rememberSaveable { mutableStateOf(false) }
    var showOtherChoice by rememberSaveable { mutableStateOf(false) }
    val authState = appState.emailAuth
    // Current time, refreshed every second for the code expiry and resend countdown.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so one ticker runs while the screen is composed and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) { delay(1_000); nowMillis = System.currentTimeMillis() }
    }
    Column(modifier.imePadding().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(24.dp)); BrandLogo(68.dp)
        Text("DRARAVAN", style = MaterialTheme.typography.headlineLarge)
        Text(when(mode) { "register" -> "建立你的连接"; "recovery" -> "通过邮箱找回密码"; else -> "欢迎回来" }, style = MaterialTheme.typography.headlineSmall)
        Text("聊天 · 加密会议 · AI 助手", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Recovery identifies the account by email alone, so the identifier field is hidden there.
        if (mode != "recovery") DraravanField(identifier, { identifier = it }, Modifier.fillMaxWidth().testTag("account-identifier"), !appState.loading, label = { Text(if (mode == "register") "账号名" else "账号 / UID / 邮箱") })
        if (mode != "login") {
            // Editing the email clears the code, because a code only proves the address it was
            // sent to.
            DraravanField(email, { email = it; code = "" }, Modifier.fillMaxWidth().testTag("account-email"), !appState.loading, label = { Text("邮箱") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only ASCII digits, at most six.
                DraravanField(code, { code = it.filter { c -> c in '0'..'9' }.take(6) }, Modifier.weight(1f).testTag("account-verification-code"), !appState.loading, label = { Text("邮箱验证码") })
                // Sending needs a loaded, available config, a well-formed email and a finished
                // resend countdown, so repeated taps cannot request codes early.
                TextButton({ model.sendCode(email) }, enabled = !appState.loading && authState.available && validEmail(email) && authState.resendSeconds(nowMillis) == 0, modifier = Modifier.testTag("account-send-code")) { Text(resendCodeLabel(authState, nowMillis)) }
            }
            // Offers a retry whenever the mail config failed to load or reports unavailable, since
            // sending stays disabled until then.
            if (!authState.configLoaded || !authState.available) TextButton(model::loadConfig, enabled = !appState.loading) { Text("重新加载邮件验证配置") }
            if (authState.message.isNotBlank()) Text(authState.message + (authState.maskedTarget.takeIf(String::isNotBlank)?.let { "（$it）" } ?: ""), style = MaterialTheme.typography.bodySmall)
            // Shows only once a challenge exists. Because nowMillis ticks each second, this
            // appears within about a second of expiresAt.
            if (authState.challengeId.isNotBlank() && nowMillis >= authState.expiresAt) Text("验证码已过期，请重新获取", color = MaterialTheme.colorScheme.error)
            if (authState.error.isNotBlank()) Text(authState.error, color = MaterialTheme.colorScheme.error)
        }
        DraravanField(password, { password = it }, Modifier.fillMaxWidth().testTag("account-password"), !appState.loading, label = { Text(if (mode == "recovery") "新密码（至少8位）" else "密码") }, visualTransformation = PasswordVisualTransformation())
        if (mode == "recovery") {
            DraravanField(confirmPassword, { confirmPassword = it }, Modifier.fillMaxWidth(), !appState.loading, label = { Text("确认新密码") }, visualTransformation = PasswordVisualTransformation())
            Text("仅已验证邮箱可找回。重置后需重新登录；账号找回不会恢复丢失的聊天私钥。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Login reuses the same code state for the optional two-step code, without the digit
        // filter, so a value typed in another mode can carry over here.
        if (mode == "login") DraravanField(code, { code = it }, Modifier.fillMaxWidth(), !appState.loading, label = { Text("二步验证码（可选）") })
        if (mode != "recovery") {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(agreed, { agreed = it }, enabled = !appState.loading)
                Text("我已阅读并同意服务协议与隐私政策", style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton({ open(context, "https://app.example/legal/terms") }, enabled = false) { Text("B 级待替换：服务协议") }
                TextButton({ open(context, "https://app.example/legal/privacy") }, enabled = false) { Text("B 级待替换：隐私政策") }
            }
        }
        if (appState.notice.isNotBlank()) Text(appState.notice, color = MaterialTheme.colorScheme.primary)
        // Per mode: register needs agreement, an account name, a password of 8 or more characters
        // and a live email proof; recovery needs 8 or more characters, a matching confirmation and
        // a proof; login needs agreement, an identifier and any password. Loading always disables
        // submit.
        val valid = !appState.loading && (when(mode) { "register" -> agreed && identifier.isNotBlank() && password.length >= 8 && authState.proofValid(email, code, nowMillis); "recovery" -> password.length >= 8 && password == confirmPassword && authState.proofValid(email, code, nowMillis); else -> agreed && identifier.isNotBlank() && password.isNotEmpty() })
        PrimaryButton({ submitAuth(model, mode, identifier, email, password, code, confirmPassword) }, Modifier.fillMaxWidth().heightIn(min=52.dp).testTag("account-submit"), valid) { Text(if (appState.loading) "正在连接…" else when(mode) { "register" -> "验证并创建账号"; "recovery" -> "重置密码"; else -> "登录" }) }
        // From either register or recovery this returns to login.
        TextButton({ mode = if (mode == "login") "register" else "login" }, enabled = !appState.loading) { Text(if (mode == "login") "没有账号，创建一个" else "返回登录") }
        if (mode == "login") {
            TextButton({ mode = "recovery" }, enabled = !appState.loading) { Text("忘记密码") }
            TextButton({ resetOpen = true }, enabled = !appState.loading) { Text("自动检测导入") }
            OutlinedButton({ showOtherChoice = true }, Modifier.fillMaxWidth(), enabled = !appState.loading) { Text("选择登录方式") }
        }
        Text("DRARAVAN Android · 4.1.6-phone (416)", style = MaterialTheme.typography.labelSmall)
    }
}
