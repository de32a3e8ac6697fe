package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

// This file shows part 13 of the AppModel class. This part handles recovering a pending AI request
// from the vault and recording the user's AI consent.
//
// Members used here and declared in other parts:
//   private val state: MutableStateFlow<AppState>
//   fun askAI(action: String, prompt: String, image: String = "", tier: String = "basic",
//             webSearchConsentVersion: String? = null, imageSize: String = "", videoSeconds: Int = 0,
//             videoSize: String = "", temporary: Boolean = false,
//             finished: ((Result<String>) -> Unit)? = null, interactiveOwner: String? = null)
class AppModel(application: Application) : AndroidViewModel(application) {
    private val vault = SecretStore(application)

    private var ephemeralAIPending: JSONObject? = null

    private var consent: String? = null

    fun recoverPendingAI() {
        // Pending requests are keyed by account id, so none can be found without an account.
        val account = state.value.account ?: return
        // Fall back to the request stored for this account when nothing is held in memory
        val pending = ephemeralAIPending ?: vault.get("aiPending.${account.str("id")}")?.let {
            // A stored value that is not valid JSON yields null, so recovery quietly stops instead
            // of throwing.
            runCatching { JSONObject(it) }.getOrNull()
        } ?: return
        val action = pending.str("action")
        val prompt = pending.str("prompt")
        val image = pending.str("image")
        val tier = pending.str("tier")
        val body = pending.optJSONObject("body")
        // Missing body fields fall back to defaults: a blank consent version becomes null,
        // videoSeconds 0, temporary false.
        askAI(
            action,
            prompt,
            image,
            tier,
            body?.optString("webSearchConsentVersion")?.takeIf(String::isNotBlank),
            body?.optString("imageSize").orEmpty(),
            body?.optInt("videoSeconds", 0) ?: 0,
            body?.optString("videoSize").orEmpty(),
            body?.optBoolean("temporaryAIRequest") ?: false,
        )
    }

    fun consentAI(accepted: Boolean) {
        if (accepted) {
            val version = state.value.aiConfig.str("consentVersion")
            consent = version
            // A blank consent version throws IllegalArgumentException, so nothing reaches the
            // vault and the prompt stays shown.
            require(version.isNotBlank())
            vault.put("aiConsent.${state.value.account?.let { account -> account.str("id") }}", version)
        }
        // Declining also hides the prompt, but stores nothing.
        state.value = state.value.copy(showAIConsent = false)
    }
}
