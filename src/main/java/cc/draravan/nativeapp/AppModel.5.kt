package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AccountRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AppModel(application: Application) : AndroidViewModel(application) {
    private var epoch = 0L
    internal val api: DraravanApi
    private var token = ""
    private val loginGate = Mutex()
    // ── Authentication ─────────────────────────────────────────────────────────

    fun login(identifier: String, password: String, totp: String) {
        // Ignore a login request while another one is still running.
        if (!loginGate.tryLock()) return
        // Captured so that a response or error arriving after epoch changes is dropped instead of
        // touching state.
        val started = epoch
        viewModelScope.launch {
            try {
                if (epoch != started) return@launch
                beginLoading()
                try {
                    // A blank TOTP code is sent as null.
                    val body = obj("identifier" to identifier.trim(), "password" to password, "totpCode" to totp.ifBlank { null })
                    val response = api.request("/api/accounts/login", method = "POST", body = body)
                    if (epoch == started) {
                        installSession(response, map(response, "session").str("token"))
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancellation is not shown to the user as a login error.
                    throw error
                } catch (error: Exception) {
                    if (epoch == started) state.value = state.value.copy(error = error.message ?: "登录失败，请重试")
                } finally {
                    finishLoading(started)
                }
            } finally {
                // Unlocking in the outer finally releases the gate on every path, including the
                // early return and cancellation; otherwise every later login would be ignored.
                loginGate.unlock()
            }
        }
    }

    fun changePassword(current: String, next: String, done: () -> Unit) {
        // Only install the new session if the account that started the change
        // is still the one signed in.
        val originalToken = token
        if (originalToken.isBlank()) return

        launchAction {
            val response = AccountRepository(api, originalToken).password(current, next)
            // Stops here if the action was cancelled while the request ran, so no session is
            // installed.
            coroutineContext.ensureActive()
            if (token != originalToken) return@launchAction
            installSession(response, map(response, "session").str("token"))
            done()
        }
    }

    fun beginRegistration(
        username: String,
        email: String,
        password: String,
        verificationCode: String = ""
    ) {
        registerVerifiedEmail(this, username, email, password, verificationCode)
    }

    fun confirmRegistration() {
        launchAction {
            val registration = state.value.registration ?: return@launchAction
            val session = map(registration, "session")
            // A registration that already carries a session token is installed directly, with no
            // confirm request.
            if (session.str("token").isNotBlank()) {
                installSession(registration, session.str("token"))
                return@launchAction
            }
            val body = obj("registrationToken" to registration.str("registrationToken"), "recoveryKey" to registration.str("recoveryKey"))
            val response = api.request("/api/accounts/register/confirm", method = "POST", body = body)
            installSession(response, map(response, "session").str("token"))
        }
    }

}
