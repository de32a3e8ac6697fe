/*
 * AppListInputs holds the part of AppState that the contact and conversation lists depend on. from
 * extracts it and returns one shared signed-out value when there is no account id. Data-class
 * equality lets upstream distinctUntilChanged skip rebuilds when these fields are unchanged. build
 * turns the inputs into an AppListProjection, checking for cancellation between stages and,
 * through cancellable, on every element the index builders iterate.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMessagePresentation
import cc.draravan.nativeapp.domain.ContactListIndex
import cc.draravan.nativeapp.domain.ConversationListIndex
import cc.draravan.nativeapp.domain.ConversationMessageSnapshot
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import org.json.JSONObject
import java.util.Locale

data class AppListInputs(
    val accountId: String,
    val friends: List<JSONObject>,
    val groups: List<JSONObject>,
    val messages: List<NativeMessage>,
    val hiddenRecentPeers: Set<String>,
) {
    suspend fun build(locale: Locale): AppListProjection {
        // The caller's coroutine context is captured so the cancellable wrappers can stop the
        // synchronous index builders partway through a list.
        val context = coroutineContext
        context.ensureActive()
        val contacts = ContactListIndex.build(friends.cancellable(context), locale)
        context.ensureActive()
        // The mapper turns each NativeMessage into a snapshot carrying its preview text.
        // hiddenRecentPeers is passed unwrapped.
        val conversations = ConversationListIndex.build(
            groups.cancellable(context),
            friends.cancellable(context),
            messages.cancellable(context),
            hiddenRecentPeers,
        ) { message ->
            ConversationMessageSnapshot(
                message.id,
                message.peerUid,
                message.conversationKey,
                message.date,
                ChatMessagePresentation.preview(message),
            )
        }
        // A build cancelled during the last stage throws here instead of returning a stale
        // projection.
        context.ensureActive()
        return AppListProjection(accountId = accountId, contacts = contacts, conversations = conversations)
    }

    companion object {
        fun from(state: AppState): AppListInputs {
            // A null account gives an empty id through orEmpty, and whitespace-only ids count as
            // blank too.
            val accountId = state.account?.str("id").orEmpty()
            if (accountId.isBlank()) return signedOut
            return AppListInputs(
                accountId = accountId,
                friends = state.friends,
                groups = state.groups,
                messages = state.messages,
                hiddenRecentPeers = state.hiddenRecentPeers,
            )
        }

        /**
         * Its empty accountId is what listProjections tests to skip building.
         */
        private val signedOut = AppListInputs("", emptyList(), emptyList(), emptyList(), emptySet())
    }
}
