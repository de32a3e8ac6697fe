package cc.draravan.nativeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.domain.FriendCode
import cc.draravan.nativeapp.loadEmailAuthConfig
import cc.draravan.nativeapp.resetEmailAuth
import kotlinx.coroutines.delay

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
        resetEmailAuth(model, if (mode.value == "recovery") "recovery" else "registration")
        if (mode.value != "login") loadEmailAuthConfig(model)
    }
    // Leaving the screen clears secrets and resets email auth.
    DisposableEffect(Unit) {
        onDispose {
            password.value = ""
            confirmPassword.value = ""
            code.value = ""
            resetEmailAuth(model)
        }
    }
    // Guest entry replaces the whole screen, dialogs included, until its callback clears the flag.
    if (pendingGuestLink.value) {
        GuestMeetingEntryScreen(model, state, initialLink) { pendingGuestLink.value = false }
        return
    }
    AdaptiveSinglePane { modifier ->
        AccountParityAuthContent(state, email, name, emailAuth, model, mode, pendingGuestLink, code, nowMs, password, confirmPassword, agreed, context, recoveryOpen, modifier)
    }
    if (recoveryOpen.value) RecoveryDialog(model, state) { recoveryOpen.value = false }
    state.registration?.let { reg -> LegacyRecoveryKeyDialog(model, state, reg) }
}
