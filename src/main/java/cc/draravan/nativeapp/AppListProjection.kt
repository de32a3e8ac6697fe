package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ContactListIndex
import cc.draravan.nativeapp.domain.ConversationListIndex

data class AppListProjection(
    val accountId: String,
    val contacts: ContactListIndex,
    val conversations: ConversationListIndex,
) {
    /**
     * A blank or different account id gets an empty projection, so one account's lists never show
     * under another.
     */
    fun forAccount(currentAccountId: String): AppListProjection = when {
        currentAccountId.isBlank() || currentAccountId != accountId -> empty(currentAccountId)
        else -> this
    }

    companion object {
        /**
         * Built once and shared by every empty projection.
         */
        private val emptyContacts = ContactListIndex.build(emptyList())
        private val emptyConversations = ConversationListIndex.build(emptyList(), emptyList(), emptyList())
        private val signedOut = AppListProjection("", emptyContacts, emptyConversations)

        fun empty(accountId: String = ""): AppListProjection = when {
            accountId.isBlank() -> signedOut
            else -> AppListProjection(
                accountId = accountId,
                contacts = emptyContacts,
                conversations = emptyConversations,
            )
        }
    }
}
