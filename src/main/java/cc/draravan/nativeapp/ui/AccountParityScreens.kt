package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.R
import cc.draravan.nativeapp.completeProfileSetup
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.EmailAuthState
import cc.draravan.nativeapp.domain.FriendCode
import cc.draravan.nativeapp.domain.validEmail
import cc.draravan.nativeapp.loadEmailAuthConfig
import cc.draravan.nativeapp.onLegacyRecoveryKeyChange
import cc.draravan.nativeapp.resetEmailAuth
import cc.draravan.nativeapp.resetPasswordWithEmail
import cc.draravan.nativeapp.sendEmailAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Drawable ids of the built-in avatar images.
private val presetAvatarResources = listOf(
    R.drawable.draravan_avatar_01,
    R.drawable.draravan_avatar_02,
    R.drawable.draravan_avatar_03,
    R.drawable.draravan_avatar_04,
    R.drawable.draravan_avatar_05,
    R.drawable.draravan_avatar_06,
    R.drawable.draravan_avatar_07,
    R.drawable.draravan_avatar_08,
    R.drawable.draravan_avatar_09,
    R.drawable.draravan_avatar_10,
    R.drawable.draravan_avatar_11,
    R.drawable.draravan_avatar_12,
    R.drawable.draravan_avatar_13,
    R.drawable.draravan_avatar_14,
    R.drawable.draravan_avatar_15,
    R.drawable.draravan_avatar_16,
    R.drawable.draravan_avatar_17,
    R.drawable.draravan_avatar_18,
    R.drawable.draravan_avatar_19,
    R.drawable.draravan_avatar_20,
    R.drawable.draravan_avatar_21,
    R.drawable.draravan_avatar_22,
    R.drawable.draravan_avatar_23,
    R.drawable.draravan_avatar_24,
    R.drawable.draravan_avatar_25,
    R.drawable.draravan_avatar_26,
    R.drawable.draravan_avatar_27,
    R.drawable.draravan_avatar_28,
    R.drawable.draravan_avatar_29,
    R.drawable.draravan_avatar_30
)

@Composable
fun AccountParityAuthScreen(model: AppModel, state: AppState, initialLink: String) {
    val mode = rememberSaveable { mutableStateOf("login") }
    val email = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    // Password, confirmation and code use plain remember, so unlike email and name they are not
    // kept across recreation.
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val recoveryOpen = remember { mutableStateOf(false) }
    // A non-blank link that is not a friend code opens the guest meeting entry instead.
    val pendingGuestLink = rememberSaveable { mutableStateOf(initialLink.isNotBlank() && FriendCode.parse(initialLink) == null) }
    val context = LocalContext.current
    val emailAuth = state.emailAuth
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The saveable initial value is computed only once, so a later non-friend-code link re-opens
    // guest entry. This effect only ever sets the flag, never clears it.
    LaunchedEffect(initialLink) {
        if (initialLink.isNotBlank() && FriendCode.parse(initialLink) == null) {
            pendingGuestLink.value = true
        }
    }
    // Refreshes the current time once a second, restarted whenever the resend or expiry time changes.
    LaunchedEffect(emailAuth.resendAt, emailAuth.expiresAt) {
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Each mode switch wipes the typed secrets and resets the email flow. Recovery resets its own
    // flow; every other mode resets registration. Config is loaded for every mode except login.
    LaunchedEffect(mode.value) {
        password.value = ""
        confirmPassword.value = ""
        code.value = ""
        model.resetEmailAuth(if (mode.value == "recovery") "recovery" else "registration")
        if (mode.value != "login") model.loadEmailAuthConfig()
    }
    // Leaving the screen clears secrets and resets email auth.
    DisposableEffect(Unit) {
        onDispose {
            password.value = ""
            confirmPassword.value = ""
            code.value = ""
            model.resetEmailAuth()
        }
    }
    // Guest entry replaces the whole screen, dialogs included, until its callback clears the flag.
    if (pendingGuestLink.value) {
        GuestMeetingEntryScreen(model, state, initialLink) { pendingGuestLink.value = false }
        return
    }
    AdaptiveSinglePane { modifier ->
        AccountParityAuthScreen(state, model, modifier)
    }
    if (recoveryOpen.value) RecoveryDialog(model, state) { recoveryOpen.value = false }
    state.registration?.let { reg -> LegacyRecoveryKeyDialog(model, state, reg) }
}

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
    val modeState = rememberSaveable { mutableStateOf("login") }
    val identifierState = rememberSaveable { mutableStateOf("") }
    val passwordState = rememberSaveable { mutableStateOf("") }
    val confirmPasswordState = rememberSaveable { mutableStateOf("") }
    val emailState = rememberSaveable { mutableStateOf("") }
    val codeState = rememberSaveable { mutableStateOf("") }
    var mode by modeState
    var identifier by identifierState
    var password by passwordState
    var confirmPassword by confirmPasswordState
    var email by emailState
    var code by codeState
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
    // Each mode switch starts the email flow afresh; every mode but login needs the mail config.
    LaunchedEffect(mode) {
        model.resetEmailAuth(if (mode == "recovery") "recovery" else "registration")
        if (mode != "login") model.loadEmailAuthConfig()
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
                TextButton({ sendEmailCodeClick(model, emailState) }, enabled = !appState.loading && authState.available && validEmail(email) && authState.resendSeconds(nowMillis) == 0, modifier = Modifier.testTag("account-send-code")) { resendCodeLabel(authState, nowMillis) }
            }
            // Offers a retry whenever the mail config failed to load or reports unavailable, since
            // sending stays disabled until then.
            if (!authState.configLoaded || !authState.available) TextButton(LoadEmailAuthConfigAction(model), enabled = !appState.loading) { Text("重新加载邮件验证配置") }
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
        PrimaryButton({ submitAuth(model, modeState, identifierState, emailState, passwordState, codeState, confirmPasswordState) }, Modifier.fillMaxWidth().heightIn(min=52.dp).testTag("account-submit"), valid) { Text(if (appState.loading) "正在连接…" else when(mode) { "register" -> "验证并创建账号"; "recovery" -> "重置密码"; else -> "登录" }) }
        // From either register or recovery this returns to login.
        TextButton({ mode = if (mode == "login") "register" else "login" }, enabled = !appState.loading) { Text(if (mode == "login") "没有账号，创建一个" else "返回登录") }
        if (mode == "login") {
            TextButton({ mode = "recovery" }, enabled = !appState.loading) { Text("忘记密码") }
            TextButton({ resetOpen = true }, enabled = !appState.loading) { Text("自动检测导入") }
            OutlinedButton({ showOtherChoice = true }, Modifier.fillMaxWidth(), enabled = !appState.loading) { Text("选择登录方式") }
        }
        Text("DRARAVAN Android · 4.1.6-phone (416)", style = MaterialTheme.typography.labelSmall)
    }
    // The other ways in: email recovery, or the recovery key of an older account.
    if (showOtherChoice) AlertDialog(
        onDismissRequest = { showOtherChoice = false },
        text = {
            Column {
                TextButton({ showOtherChoice = false; mode = "recovery" }, content = AccountScreenLabels.forgotPasswordLabel)
                TextButton({ showOtherChoice = false; resetOpen = true }, content = AccountScreenLabels.useRecoveryKeyLabel)
            }
        },
        confirmButton = { TextButton({ showOtherChoice = false }, content = AccountScreenLabels.cancelLabel) },
    )
    if (resetOpen) RecoveryDialog(model, appState) { resetOpen = false }
}

private fun sendEmailCodeClick(model: AppModel, emailState: MutableState<String>) {
    model.sendEmailAuth(email(emailState))
}

@Composable
private fun RowScope.resendCodeLabel(state: EmailAuthState, now: Long) {
    val seconds = state.resendSeconds(now)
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
        "recovery" -> model.resetPasswordWithEmail(
            email(emailState), confirmPassword(confirmPasswordState), password(passwordState),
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

@Composable
fun LegacyRecoveryKeyDialog(state: AppState, model: AppModel, dismiss: () -> Unit) {
  // Kept across configuration changes, but it starts unchecked again each time the dialog enters
  // composition.
  val confirmed = rememberSaveable { mutableStateOf(false) }
  AlertDialog(
    onDismissRequest = dismiss,
    title = { Text("Recovery Key") },
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          "Show the recovery key when an older local backup already has it. Account 2.0 recovery still depends on your password and stored local sign-in data.",
          maxLines = 3,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurface,
        )
        // The field holds no text of its own: it shows state.legacyRecoveryKey and sends every
        // edit to the model.
        OutlinedTextField(
          value = state.registration.str("recoveryKey"),
          onValueChange = model::onLegacyRecoveryKeyChange,
          label = { Text("Please enter your Recovery Key here") },
          minLines = 3,
          maxLines = 5,
          singleLine = false,
          leadingIcon = {
            Icon(
              Icons.Filled.Visibility,
              contentDescription = null,
              modifier = Modifier.semantics { legacyRecoveryKeyVisibility = true },
            )
          },
          trailingIcon = {
            TextButton(onClick = {}, contentPadding = ButtonDefaults.TextButtonContentPadding) {
              Icon(Icons.Filled.ContentCopy, contentDescription = "Copy Recovery Key")
            }
          },
          modifier =
            Modifier
              .fillMaxWidth()
              .semantics { legacyRecoveryKeyInput = true },
        )
        // Shown as checked only when the saved flag is set and isLegacyRecoveryKeyBackedUp also
        // agrees, the same check that enables Save.
        LabeledCheckbox(
          checked = confirmed.value && isLegacyRecoveryKeyBackedUp(confirmed),
          onCheckedChange = { confirmed.value = it },
          label = "I made a backup of my Recovery Key",
        )
      }
    },
    confirmButton = {
      // Only usable once the backup is confirmed and nothing is loading.
      TextButton(
        onClick = model::confirmRegistration,
        enabled = isLegacyRecoveryKeyBackedUp(confirmed) && !state.loading,
      ) { Text("Save") }
    },
    dismissButton = {
      TextButton(onClick = dismiss) { Text("Done") }
    },
  )
}

@Composable
fun ProfileSetupScreen(model: AppModel, state: AppState) {
  val context = LocalContext.current
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  // With no account nothing is drawn, and none of the state below is created.
  val account = state.account ?: return
  val accountKey = account.str("id")
  // Keyed on the account id, so nickname, bio, avatar, theme and pendingAvatar reset when a
  // different account is shown.
  val nickname = rememberSaveable(accountKey) { mutableStateOf(account.map("profile").str("nickname")) }
  val bio = rememberSaveable(accountKey) { mutableStateOf(account.map("profile").str("bio")) }
  // Plain remember, unlike nickname and bio, so after activity recreation the avatar is read again
  // from the account profile.
  val avatar = remember(accountKey) { mutableStateOf(account.map("profile").str("avatarDataUrl")) }
  // Always starts as "dusk", whatever the stored profile holds.
  val theme = rememberSaveable(accountKey) { mutableStateOf("dusk") }
  val pendingAvatar = remember(accountKey) { mutableStateOf<String?>(null) }
  // Not keyed on the account, so these survive an account change while the screen stays composed.
  val presetAvatarDialogOpen = remember { mutableStateOf(false) }
  val pendingAvatarSource = remember { mutableStateOf("") }
  val avatarPickerBusy = remember { mutableStateOf(false) }
  val coverCropBitmap = remember { mutableStateOf<Bitmap?>(null) }
  val scope = rememberCoroutineScope()
  // Both pickers share the busy flag and the pending source.
  val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
    onAvatarImagePicked(scope, avatarPickerBusy, pendingAvatarSource, context, avatar, uri)
  }
  val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
    onCoverImagePicked(scope, avatarPickerBusy, pendingAvatarSource, context, coverCropBitmap, uri)
  }
  // Back presses are not intercepted on this screen.
  BackHandler(enabled = false) {}
  AdaptiveSinglePane { modifier ->
    profileSetupPane(state, focusManager, keyboardController, nickname, bio, avatarPicker, theme, pendingAvatar, avatar, coverPicker, presetAvatarDialogOpen, avatarPickerBusy, pendingAvatarSource, model, modifier)
  }
  if (isPresetAvatarDialogOpen(presetAvatarDialogOpen)) {
    // Both callbacks end keyboard input before closing the dialog; choose sets the avatar first.
    PresetAvatarDialog(
      dismiss = {
        profileSetupFinishInput(focusManager, keyboardController)
        setPresetAvatarDialogOpen(presetAvatarDialogOpen, false)
      },
      choose = {
        profileSetupFinishInput(focusManager, keyboardController)
        setProfileAvatar(avatar, it)
        setPresetAvatarDialogOpen(presetAvatarDialogOpen, false)
      },
    )
  }
  // The crop dialog stays up only while coverCropBitmap holds a bitmap.
  coverCropBitmapOf(coverCropBitmap)?.let { sourceBitmap ->
    val onDismissRequest = remember(sourceBitmap) { { dismissCoverCrop(sourceBitmap, coverCropBitmap) } }
    val onUse = remember(pendingAvatar, theme, sourceBitmap) { { uploadData: String -> applyCoverCrop(sourceBitmap, pendingAvatar, theme, coverCropBitmap, uploadData) } }
    ProfileCoverCropDialog(
      source = sourceBitmap,
      dismiss = onDismissRequest,
      confirm = onUse,
    )
  }
}

// Content of the profile setup pane: the title, the cover and avatar previews,
// the nickname and bio fields, the cover list and the save and back buttons.
@Composable
private fun profileSetupPane(
    state: AppState,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    selectedCoverState: MutableState<String>,
    coverUrlState: MutableState<String?>,
    avatarUrlState: MutableState<String>,
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    finishRequested: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    model: AppModel,
    pane: Modifier,
) {
    // imePadding sits on the outer column so the keyboard pushes the pinned footer up, and the
    // weighted scroll column above shrinks to make room.
    Column(pane.imePadding()) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("完善个人资料", style = MaterialTheme.typography.headlineSmall)
            Text("选择头像和昵称，让朋友更容易认出你。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            val selectedCover = profileSetupCover(selectedCoverState)
            val coverUrl = profileSetupCoverUrl(coverUrlState)
            // A null cover URL is passed on as an empty string.
            CoverImage(
                selectedCover,
                coverUrl.orEmpty(),
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f)
                    .clip(RoundedCornerShape(20.dp)),
            )
            val avatarUrl = profileSetupAvatar(avatarUrlState)
            Avatar(avatarUrl, size = 80)
            Row(verticalAlignment = Alignment.Top) {
                // Both upload buttons share this flag, so no picker can open while a load or save
                // is in progress.
                val canUpload = !state.loading && !isProfileSetupSaving(savingState)
                TextButton(
                    onClick = {
                        profileSetupFinishInput(manager, controller)
                        setProfileSetupFinishRequested(finishRequested, true)
                    },
                    enabled = canUpload,
                ) { Text("上传头像") }
                TextButton(
                    onClick = {
                        profileSetupPickImage(coverPicker, manager, controller)
                    },
                    enabled = canUpload,
                ) { Text("上传封面") }
            }
            DraravanField(
                profileSetupNickname(nicknameState),
                {
                    // Input is cut to the first 40 UTF-16 chars instead of being rejected, so a
                    // long paste is silently truncated.
                    setProfileSetupNickname(
                        nicknameState,
                        it.take(40),
                    )
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("profile-setup-nickname"),
                enabled = !state.loading && !isProfileSetupSaving(savingState),
                label = { Text("昵称") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { profileSetupFinishInput(manager, controller) }),
            )
            // The bio is capped the same way at 160 chars.
            DraravanField(
                profileSetupBio(bioState),
                { setProfileSetupBio(bioState, it.take(160)) },
                Modifier.fillMaxWidth(),
                enabled = !state.loading && !isProfileSetupSaving(savingState),
                label = { Text("状态签名") },
                singleLine = false,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { profileSetupFinishInput(manager, controller) }),
            )
            Text("个人封面", style = MaterialTheme.typography.titleMedium)
            // Covers are laid out four per row. Each tile has weight 1, so a shorter last row
            // spreads its tiles across the full width and they come out wider.
            profileCovers.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { cover ->
                        val (name, label, res) = cover
                        // The selected cover is matched by name and gets a 2dp primary border; all
                        // others get a 0dp border.
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .border(
                                    if (profileSetupCover(selectedCoverState) == name) 2.dp else 0.dp,
                                    MaterialTheme.colorScheme.primary,
                                    RoundedCornerShape(8.dp),
                                )
                                .clickable(enabled = !state.loading && !isProfileSetupSaving(savingState)) {
                                    profileSetupPresetChosen(cover, manager, controller, selectedCoverState, coverUrlState)
                                }
                                .padding(3.dp),
                        ) {
                            // The thumbnail uses the same 3:1 ratio as the preview above, and Crop
                            // fills it without letterboxing.
                            Image(
                                painterResource(res),
                                label,
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(3f),
                                contentScale = ContentScale.Crop,
                            )
                            Text(label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            TextButton(
                onClick = {
                    profileSetupPickPhoto(avatarPicker, manager, controller)
                },
                enabled = !state.loading && !isProfileSetupSaving(savingState),
            ) { Text("选择手机相册照片") }
            // A blank message is treated as no error, so nothing is shown.
            val error = profileSetupError(errorState)
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
        // This footer is outside the scroll area, so save and logout stay visible however long the
        // form gets.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only nickname and avatar are required to finish; bio and cover may stay empty.
            // Whitespace-only input counts as empty here.
            val canFinish =
                !state.loading && !isProfileSetupSaving(savingState) &&
                    profileSetupNickname(nicknameState).isNotBlank() && profileSetupAvatar(avatarUrlState).isNotBlank()
            PrimaryButton(
                onClick = {
                    profileSetupSubmit(model, manager, controller, nicknameState, bioState, avatarUrlState, selectedCoverState, coverUrlState)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile-setup-save"),
                enabled = canFinish,
            ) {
                // The busy label shows for both the app-wide loading state and this screen's own
                // save flag.
                Text(if (state.loading || isProfileSetupSaving(savingState)) "正在保存…" else "保存并进入 DRARAVAN")
            }
            // Logout is locked under the same conditions so that a save in flight is not cut off
            // by leaving.
            TextButton(
                onClick = model::logout,
                enabled = !state.loading && !isProfileSetupSaving(savingState),
            ) { Text("返回登录 / 切换账号") }
        }
    }
}

private fun profileSetupPickImage(launcher: ManagedActivityResultLauncher<String, Uri?>, manager: FocusManager, controller: SoftwareKeyboardController?) {
    // Input is finished before the picker opens so the keyboard is not left showing over it.
    profileSetupFinishInput(manager, controller)
    launcher.launch("image/*")
}
private fun profileSetupPresetChosen(item: Triple<String, *, *>, manager: FocusManager, controller: SoftwareKeyboardController?, draftPresetAvatar: MutableState<String>, draftLocalUri: MutableState<String?>) {
    profileSetupFinishInput(manager, controller)
    draftPresetAvatar.value = item.first
    // Clearing the local photo makes the preset the only avatar source submitted.
    draftLocalUri.value = null
}
private fun profileSetupPickPhoto(launcher: ManagedActivityResultLauncher<String, Uri?>, manager: FocusManager, controller: SoftwareKeyboardController?) {
    profileSetupFinishInput(manager, controller)
    launcher.launch("image/*")
}
private fun profileSetupSubmit(client: AppModel, manager: FocusManager, controller: SoftwareKeyboardController?, draftAccount: MutableState<String>, draftTel: MutableState<String>, draftEmail: MutableState<String>, draftPresetAvatar: MutableState<String>, draftLocalUri: MutableState<String?>) {
    // Input is finished first, then the current draft values are read and submitted.
    profileSetupFinishInput(manager, controller)
    client.completeProfileSetup(draftAccount.value, draftTel.value, draftEmail.value, draftPresetAvatar.value, draftLocalUri.value)
}
private fun profileSetupClearPhoto(item: Bitmap, draftPhoto: MutableState<Bitmap?>) {
    draftPhoto.value = null
    // State is cleared before recycling so that no composition draws a recycled bitmap.
    item.recycle()
}
private fun profileSetupPhotoPicked(draft: Bitmap, draftLocalUri: MutableState<String?>, draftPresetAvatar: MutableState<String>, draftPhoto: MutableState<Bitmap?>, encoded: String) {
    draftLocalUri.value = encoded
    // An empty preset marks the local photo as the active avatar; only one source is set at a
    // time.
    draftPresetAvatar.value = ""
    draftPhoto.value = null
    // The encoded string now carries the photo, so the preview bitmap is dropped and recycled
    // after the state stops pointing at it.
    draft.recycle()
}
// Shows the preset avatars five per row; tapping one encodes it and hands the result to [choose].
@Composable
fun PresetAvatarDialog(dismiss: () -> Unit, choose: (String) -> Unit) {
    val context = LocalResources.current
    // withIndex keeps the overall index across rows, so the first tile of row two is labeled 6.
    // The decoded bitmap is recycled whether or not choose throws.
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(onClick = dismiss, content = { Text(text = "取消") }) }, title = { Text(text = "选择数字头像") }, text = { Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { presetAvatarResources.withIndex().chunked(5).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { row.forEach { item -> Image(painter = painterResource(item.value), contentDescription = "头像 ${item.index + 1}", modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp)).clickable { val bitmap = BitmapFactory.decodeResource(context, item.value); try { choose(encodeProfileBitmap(bitmap!!, false)) } finally { bitmap.recycle() } }) } } } } })
}

/** Profile editor for the signed-in account: avatar, nickname and bio. */
@Composable
fun AccountParityProfileEditor(model: AppModel, state: AppState) {
    // Nothing is drawn until an account is signed in.
    val account = state.account ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the account id, so switching accounts reloads nickname and bio from the new
    // profile, while edits survive configuration changes.
    val nickname = rememberSaveable(account.str("id")) {
        mutableStateOf(account.map("profile").str("nickname"))
    }
    val bio = rememberSaveable(account.str("id")) {
        mutableStateOf(account.map("profile").str("bio"))
    }
    // Null means no new avatar was chosen and the stored one stays. It resets when the account id
    // changes and is not saved across recreation.
    val selectedAvatarState = remember(account.str("id")) { mutableStateOf<String?>(null) }
    var selectedAvatarDataUrl by selectedAvatarState
    var showAvatarPicker by remember { mutableStateOf(false) }
    // Kept as holders rather than delegates so onAvatarPicked can receive them.
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onAvatarPicked(scope, uploadingState, errorState, context, selectedAvatarState, uri)
    }
    Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // A pending pick, from upload or preset, shows before the stored avatar.
        val previewAvatar = selectedAvatarDataUrl ?: account.map("profile").str("avatarDataUrl")
        Avatar(previewAvatar, size = 80)
        Row { TextButton(onClick = { picker.launch("image/*") }, enabled = !uploading && !state.loading) { Text("上传头像") }; TextButton(onClick = { showAvatarPicker = true }, enabled = !uploading && !state.loading) { Text("选择预设") } }
        // Longer input is cut to 40 UTF-16 chars, not rejected, and bio is cut to 160.
        DraravanField(nickname.value, { nickname.value = it.take(40); }, Modifier.fillMaxWidth(), !uploading && !state.loading, { Text("昵称") })
        DraravanField(bio.value, { bio.value = it.take(160); }, Modifier.fillMaxWidth(), !uploading && !state.loading, { Text("个性签名") })
        // Saving needs a non-blank nickname and no load or upload in progress.
        PrimaryButton(onClick = { onSaveProfile(model, nickname, bio, selectedAvatarState) }, enabled = !state.loading && !uploading && nickname.value.isNotBlank()) { SaveProfileLabel(state, uploading) }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    if (showAvatarPicker) PresetAvatarDialog(dismiss = { showAvatarPicker = false }, choose = { selectedAvatarDataUrl = it; showAvatarPicker = false })
}

/**
 * Reading value inside a composable registers the read, so the caller recomposes when the state
 * changes.
 */
private fun profileAvatarValue(state: MutableState<String>): String {
    return state.value
}

private fun isPickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileNameValue(state: MutableState<String>): String {
    return state.value
}

private fun profileBioValue(state: MutableState<String>): String {
    return state.value
}

private fun profileCityValue(state: MutableState<String>): String {
    return state.value
}

private fun setProfileCity(state: MutableState<String>, value: String) {
    state.value = value
}

// Image picker result: a cancelled pick delivers a null uri and is ignored.
private fun onPickedImage(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
    context: Context,
    avatarState: MutableState<String>,
    uri: Uri?,
) {
    if (uri != null) {
        // The load runs in a coroutine, so the avatar changes only after it finishes; if the scope
        // is cancelled first, the pick is dropped.
        scope.launch {
            val loaded = context.loadAvatarAsset(
                uri,
                ProfileAvatarSource.Gallery,
                nameState,
                bioState,
            )
            // Only the loaded asset's path is kept; saveProfile later sends this path string as
            // the avatar.
            avatarState.value = loaded.path
        }
    }
}

private fun saveProfile(
    model: AppModel,
    name: MutableState<String>,
    bio: MutableState<String>,
    avatar: MutableState<String>,
) {
    // Values are read at call time, in name, bio, avatar order; edits made after this call are not
    // sent.
    model.profile(profileNameValue(name), profileBioValue(bio), profileAvatarValue(avatar))
}

@Composable
private fun RowScope.accountParityProfileEditorButtonLabel(state: AppState, savingState: MutableState<Boolean>) {
    // The label also shows the saving text while state.loading is true, even when this editor did
    // not start the save.
    Text(
        text = if (isSaving(savingState) || state.loading) {
            "正在保存…"
        } else {
            "保存资料"
        },
    )
}

fun getPresetAvatarResources(): List<Int> {
    return presetAvatarResources
}

private fun setAuthAccountId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthRecoveryKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthDisplayName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthInviteCode(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * MutableLongState holds a primitive Long, so writes go through longValue, not value.
 */
private fun setAuthTimestamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setSetupNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupBio(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupCity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupGender(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupBirthday(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupStatus(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the chosen bitmap.
 */
private fun setSetupAvatarBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setProfileName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileBio(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileAvatar(state: MutableState<String>, value: String) {
    state.value = value
}

private fun authMode(state: MutableState<String>) = state.value

private fun account(state: MutableState<String>) = state.value

private fun email(state: MutableState<String>) = state.value

private fun password(state: MutableState<String>) = state.value

private fun confirmPassword(state: MutableState<String>) = state.value

private fun setAuthMode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setConfirmPassword(state: MutableState<String>, value: String) {
    state.value = value
}

// Confirms the new login key once the user has ticked that it is saved.
@Composable
private fun legacyRecoveryKeyDialogBody(model: AppModel, state: AppState, checked: MutableState<Boolean>) =
    TextButton(ConfirmRegistrationAction(model), enabled = checked.value && !state.loading, content = AccountScreenLabels.savedContinueLabel)

private val LegacyRecoveryKeyVisibility = SemanticsPropertyKey<Boolean>("LegacyRecoveryKeyVisibility")
private var SemanticsPropertyReceiver.legacyRecoveryKeyVisibility by LegacyRecoveryKeyVisibility
private val LegacyRecoveryKeyInput = SemanticsPropertyKey<Boolean>("LegacyRecoveryKeyInput")
private var SemanticsPropertyReceiver.legacyRecoveryKeyInput by LegacyRecoveryKeyInput

private fun isLegacyRecoveryKeyBackedUp(state: MutableState<Boolean>) = state.value

// A cancelled pick delivers a null uri and changes nothing.
private fun onAvatarImagePicked(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, context: Context, avatar: MutableState<String>, uri: Uri?) {
    if (uri != null) scope.launch { SetupAvatarPickerAction(context, uri, busy, error, avatar).invoke() }
}

private fun onCoverImagePicked(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, context: Context, crop: MutableState<Bitmap?>, uri: Uri?) {
    if (uri != null) scope.launch { loadCoverCrop(busy, error, context, uri, crop) }
}

private fun isPresetAvatarDialogOpen(state: MutableState<Boolean>) = state.value

private fun setPresetAvatarDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileSetupFinishInput(manager: FocusManager, controller: SoftwareKeyboardController?) {
    manager.clearFocus()
    controller?.hide()
}

private fun coverCropBitmapOf(state: MutableState<Bitmap?>) = state.value

// The state is cleared before the bitmap is recycled, so nothing draws a recycled bitmap.
private fun dismissCoverCrop(bitmap: Bitmap, state: MutableState<Bitmap?>) {
    state.value = null
    bitmap.recycle()
}

// A cropped photo replaces the preset cover.
private fun applyCoverCrop(bitmap: Bitmap, coverUrl: MutableState<String?>, cover: MutableState<String>, state: MutableState<Bitmap?>, data: String) {
    coverUrl.value = data
    cover.value = ""
    dismissCoverCrop(bitmap, state)
}

private fun profileSetupCover(state: MutableState<String>) = state.value

private fun profileSetupCoverUrl(state: MutableState<String?>) = state.value

private fun profileSetupAvatar(state: MutableState<String>) = state.value

private fun isProfileSetupSaving(state: MutableState<Boolean>) = state.value

private fun setProfileSetupFinishRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileSetupNickname(state: MutableState<String>) = state.value

private fun setProfileSetupNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileSetupBio(state: MutableState<String>) = state.value

private fun setProfileSetupBio(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileSetupError(state: MutableState<String>) = state.value

// A picked image replaces the chosen avatar only once it has loaded.
private fun onAvatarPicked(scope: CoroutineScope, uploading: MutableState<Boolean>, error: MutableState<String>, context: Context, avatar: MutableState<String?>, uri: Uri?) {
    if (uri == null) return
    scope.launch {
        val picked = mutableStateOf("")
        ProfileEditorPickerAction(context, uri, uploading, error, picked).invoke()
        if (picked.value.isNotEmpty()) avatar.value = picked.value
    }
}

// A null avatar keeps the stored one.
private fun onSaveProfile(model: AppModel, nickname: MutableState<String>, bio: MutableState<String>, avatar: MutableState<String?>) =
    model.profile(nickname.value, bio.value, avatar.value)

internal enum class ProfileAvatarSource { Gallery }

internal class ProfileAvatarAsset(val path: String, val source: ProfileAvatarSource)

// Loads a picked image as an avatar data URL; the name and bio drafts stay as typed.
private suspend fun Context.loadAvatarAsset(uri: Uri, source: ProfileAvatarSource, name: MutableState<String>, bio: MutableState<String>) =
    ProfileAvatarAsset(withContext(Dispatchers.IO) { profileImage(this@loadAvatarAsset, uri, false) }, source)
