/*
 * Holds one conversation list entry, direct or group, with its display text and the fields
 * searched when filtering.
 */
package cc.draravan.nativeapp.domain

data class ConversationRow(
    val key: String,
    val isGroup: Boolean,
    val targetId: String,
    val displayName: String,
    val subtitle: String,
    val avatar: String,
    val date: String,
    val time: String,
    val lastMessageId: String?,
    val searchFields: ConversationSearchFields,
)
