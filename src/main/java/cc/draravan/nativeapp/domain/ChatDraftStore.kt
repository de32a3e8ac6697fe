/*
 * Keeps one draft text per account and conversation in a SecretStore under a hashed key, and
 * reading an absent entry gives an empty string.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.SecretStore
import java.security.MessageDigest
import org.json.JSONArray

class ChatDraftStore(private val store: SecretStore) {
    fun read(account: String, conversation: String): String =
        store.get(key(account, conversation)).orEmpty()

    fun write(account: String, conversation: String, text: String) {
        // An empty text is passed on as null rather than as an empty string.
        store.put(key(account, conversation), text.ifEmpty { null })
    }

    // Storage key is a SHA-256 hex digest of the JSON-encoded [account, conversation] pair.
    private fun key(account: String, conversation: String): String {
        // A blank part throws; the JSON array keeps the parts apart, so ("a|b","c") and
        // ("a","b|c") hash to different keys.
        require(account.isNotBlank() && conversation.isNotBlank())
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(JSONArray(listOf(account, conversation)).toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "chat-draft.v1.$digest"
    }
}
