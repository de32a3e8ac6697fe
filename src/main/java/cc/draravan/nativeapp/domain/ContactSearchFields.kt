/*
 * Holds the texts a contact search checks; matches is true when the trimmed query is empty or
 * appears in any field, ignoring case.
 */
package cc.draravan.nativeapp.domain

data class ContactSearchFields(
    val displayName: String,
    val username: String,
    val uid: String,
    val aliases: String = "",
) {
    fun matches(query: String): Boolean {
        val trimmed = query.trim()
        return trimmed.isEmpty() ||
            displayName.contains(trimmed, ignoreCase = true) ||
            username.contains(trimmed, ignoreCase = true) ||
            uid.contains(trimmed, ignoreCase = true) ||
            aliases.contains(trimmed, ignoreCase = true)
    }
}
