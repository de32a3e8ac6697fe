/*
 * Keeps a per-account on/off chat activity sharing setting in the SecretStore. load and save wrap
 * every failure in a Result. Observers can watch revision to learn about saves.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.SecretStore
import kotlinx.coroutines.flow.MutableStateFlow

class ChatActivityPreferences(private val store: SecretStore) {
    // Incremented on every successful save.
    val revision = MutableStateFlow(0L)
    private fun key(account: String): String {
        // Blank, over-160-character or control-character accounts throw here, so load and save
        // return a failed Result.
        require(account.isNotBlank() && account.length <= 160 && account.none(Char::isISOControl))
        return "chatActivitySharing.$account"
    }
    // Sharing defaults to enabled when nothing is stored.
    fun load(account: String): Result<Boolean> = runCatching {
        // A stored value other than true or false is a failure, not the default.
        when (store.get(key(account))) {
            null, "true" -> true
            "false" -> false
            else -> error("输入状态隐私设置无法读取，请重试")
        }
    }
    fun save(account: String, enabled: Boolean): Result<Boolean> = runCatching {
        store.put(key(account), enabled.toString())
        revision.value += 1
        enabled
    }
}
