package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.domain.AndroidCommercialCatalog
import cc.draravan.nativeapp.domain.AtomicAmount
import cc.draravan.nativeapp.domain.DepositIntentStore
import cc.draravan.nativeapp.domain.DepositPolicy
import cc.draravan.nativeapp.domain.uuid
import kotlin.coroutines.coroutineContext
import kotlin.text.Regex
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

// Observable composition root and use cases for the native Android client.
class AppModel(application: Application) : AndroidViewModel(application) {
    val state = MutableStateFlow(AppState())
    internal val vault = SecretStore(application)
    internal val api = DraravanApi()
    private val depositIntents = DepositIntentStore(vault)
    private var token = ""
    private var epoch = 0L
    private var aiConversationId: String? = null
    private var aiConversationAccount: String? = null
    private var ephemeralAIPending: JSONObject? = null
    private var aiEphemeral = false
    private val depositLock = Mutex()

    fun loadWallet() = sessionAction { credential, _, _ ->
        val nextListeners = api.request("/api/accounts/ledger", credential)
        val nextOrders = api.request("/api/accounts/deposit", credential)
        // The selected order is replaced by its fresh copy with the same id; if that id is no
        // longer listed, the old object is kept.
        val selected = state.value.selectedOrder?.let { current -> nextOrders.list("orders").firstOrNull { it.str("id") == current.str("id") } ?: current }
        state.value = state.value.copy(wallet = nextListeners, deposit = nextOrders, selectedOrder = selected)
    }

    fun createDeposit(displayAmount: String) = sessionAction { credential, currentAccount, _ ->
        if (!depositLock.tryLock()) return@sessionAction
        try {
            val deposit = api.request("/api/accounts/deposit", credential).map("deposit")
            check(DepositPolicy.available(deposit)) { "充值到账通道尚未就绪，请勿转账" }
            val amount = AtomicAmount.parse(displayAmount, deposit.optInt("decimals", 6))
            val reference = depositIntents.reference(currentAccount.str("id"), amount)
            val response = api.request(
                "/api/accounts/deposit",
                credential,
                method = "POST",
                body = obj("amountAtomic" to amount, "clientReference" to reference),
                requestId = reference,
            )
            val order = response.map("order")
            check(order.str("id").isNotBlank() && order.str("clientReference") == reference) { "订单返回不匹配，请刷新记录核对" }
            state.value = state.value.copy(selectedOrder = order)
            // The intent is acknowledged only after the server echoes the same clientReference;
            // any earlier throw leaves it unacknowledged.
            depositIntents.acknowledged(currentAccount.str("id"), reference)
            loadWallet()
        } finally { depositLock.unlock() }
    }

    fun selectOrder(order: JSONObject) { state.value = state.value.copy(selectedOrder = order) }

    internal suspend fun chatTranslationRequest(path: String, method: String, body: JSONObject?): JSONObject {
        // Epoch and token are captured before the request so the check after it can reject a
        // result that arrived after the account changed.
        val requestEpoch = epoch
        val credential = token
        check(credential.isNotBlank()) { "请先登录" }
        // matches needs the whole path, so only the translation endpoint or a GET on a job id of
        // exactly 64 lowercase hex characters is allowed.
        require(path == "/api/accounts/android/chat-translation" || (method == "GET" && Regex("/api/ai/jobs/[a-f0-9]{64}").matches(path)))
        // Only POST needs membership; polling an existing job with GET does not.
        if (method == "POST") check(AndroidCommercialCatalog.hasBlueMembership(state.value.membership)) { "聊天翻译需要会员" }
        val result = api.request(path, credential, method, body, body?.str("requestId"))
        coroutineContext.ensureActive()
        // The account may have changed while the request was in flight.
        check(requestEpoch == epoch && credential == token) { "账号已切换" }
        return result
    }

    fun loadAI() = sessionAction { credential, currentAccount, _ ->
        if (aiConversationAccount != currentAccount.str("id")) {
            aiConversationAccount = currentAccount.str("id")
            aiConversationId = uuid(); ephemeralAIPending = null; aiEphemeral = false
        }
        val config = api.request("/api/ai/config", credential)
        coroutineContext.ensureActive()
        state.value = state.value.copy(aiConfig = config, aiConversations = readAIConversations(currentAccount.str("id")), aiPendingJob = vault.get("aiPending.${currentAccount.str("id")}") != null)
    }

}
