/*
 * Keeps one pending deposit reference per account in the secret store as JSON holding amount and
 * reference. The reference is reused until the amount changes or the reference is acknowledged.
 * Both methods are synchronized so their read-then-write steps on an entry do not interleave.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

class DepositIntentStore(private val vault: SecretStore) {
    // Reuses the stored reference while the requested amount is unchanged.
    @Synchronized
    fun reference(accountId: String, amountAtomic: String): String {
        // Amount must be digits only, e.g. "1500"; otherwise require throws
        // IllegalArgumentException.
        require(accountId.isNotBlank() && amountAtomic.matches(Regex("[0-9]+")))
        val key = "deposit.intent.$accountId"
        val stored = vault.get(key)?.let(::JSONObject)
        if (stored?.str("amount") == amountAtomic && stored.str("reference").isNotBlank()) return stored.str("reference")
        val reference = "android-deposit-${uuid()}"
        vault.put(key, obj("amount" to amountAtomic, "reference" to reference).toString())
        return reference
    }

    @Synchronized
    fun acknowledged(accountId: String, reference: String) {
        val key = "deposit.intent.$accountId"
        val stored = vault.get(key)?.let(::JSONObject) ?: return
        // Clears the entry only while it still holds this reference, so an old acknowledgement
        // leaves a newer intent in place.
        if (stored.str("reference") == reference) vault.put(key, null)
    }
}
