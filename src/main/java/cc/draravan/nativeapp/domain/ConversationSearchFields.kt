/*
 * Bundles the text a conversation can be found by and tests a query against it.
 */
package cc.draravan.nativeapp.domain

data class ConversationSearchFields(
    val displayName: String,
    val groupName: String,
    val username: String,
    val uid: String,
    val lastMessageText: String,
) {
    fun matches(query: String): Boolean {
        val normalizedQuery = query.trim()
        // A blank query matches every row; otherwise one field containing the trimmed query
        // ignoring case suffices, e.g. " ali " matches "Alice".
        return normalizedQuery.isEmpty() ||
            displayName.contains(normalizedQuery, ignoreCase = true) ||
            groupName.contains(normalizedQuery, ignoreCase = true) ||
            username.contains(normalizedQuery, ignoreCase = true) ||
            uid.contains(normalizedQuery, ignoreCase = true) ||
            lastMessageText.contains(normalizedQuery, ignoreCase = true)
    }
}
