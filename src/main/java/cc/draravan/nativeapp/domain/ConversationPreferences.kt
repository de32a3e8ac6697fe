/*
 * Keeps each account's pinned conversation keys as a JSON array in a SecretStore. pinned reads and
 * validates the array, pin rewrites the whole set and bumps revision, and select filters rows by
 * category with pinned rows first.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.SecretStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

class ConversationPreferences(private val store: SecretStore) {
    /**
     * Incremented after every pin write, starting from 0, so observers can know when to call
     * pinned again.
     */
    val revision = MutableStateFlow(0L)

    fun pinned(account: String): Set<String> {
        if (account.isBlank()) return emptySet()
        // A missing entry or bad JSON yields an empty set, and invalid keys are skipped without
        // error.
        return runCatching {
            val values = JSONArray(store.get("conversationPins.$account") ?: "[]")
            buildSet { for (i in 0 until values.length()) values.getString(i).takeIf { it.isValidConversationKey() }?.let(::add) }
        }.getOrDefault(emptySet())
    }

    fun pin(account: String, key: String, enabled: Boolean) {
        require(account.isNotBlank() && key.isValidConversationKey())
        val next = pinned(account).toMutableSet()
        if (enabled) next += key else next -= key
        store.put("conversationPins.$account", JSONArray(next.sorted()).toString())
        revision.value++
    }

    private fun String.isValidConversationKey(): Boolean =
        isNotBlank() && length <= 160 && this.none { it.isISOControl() }

    companion object {
        /**
         * Any category other than "all" or "groups" keeps only non-group rows. The Boolean sort is
         * stable, so pinned rows come first and each part keeps its incoming order.
         */
        fun select(rows: List<ConversationRow>, category: String, pinned: Set<String>): List<ConversationRow> =
            rows.filter { category == "all" || (category == "groups") == it.isGroup }
                .sortedByDescending { it.key in pinned }
    }
}
