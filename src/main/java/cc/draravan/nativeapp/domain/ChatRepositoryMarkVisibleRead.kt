/*
 * Sends signed read receipts for conversations whose messages are currently visible, and moves a
 * per-conversation read-through sequence forward in the repository snapshot.
 * ChatReadPolicy.readThrough turns the visible messages into (conversation, sequence) pairs. Each
 * pair above the stored mark is posted to the receipts endpoint, then recorded and saved.
 * Cancellation and the caller's visibility check are tested again before each pair, so leaving the
 * screen mid-loop stops further receipts.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun ChatRepository.markVisibleRead(
    expectedAccountId: String,
    visibleMessageIds: Set<String>,
    uid: String,
    groupId: String,
    readReceiptsEnabled: Boolean,
    callerContext: CoroutineContext = EmptyCoroutineContext,
    isStillVisible: () -> Boolean,
) {
    currentCoroutineContext().ensureActive()
    // Returns early if the id is blank or the account has changed since the caller captured the
    // id.
    if (expectedAccountId.isBlank() || expectedAccountId != accountId) return
    if (!stillVisible(callerContext, isStillVisible)) return
    ChatReadPolicy.readThrough(
        visible().map {
            ChatReadCandidate(
                id = it.id,
                peerUid = it.peerUid,
                conversationKey = it.conversationKey,
                outgoing = it.outgoing,
                sequence = it.seq,
                readable = ChatMessagePresentation.readable(it),
                scopeKey = ChatMessagePolicy.deletionKey(it),
            )
        },
        visibleMessageIds.toSet(),
        uid,
        groupId,
    ).forEach { (conversation, sequence) ->
        currentCoroutineContext().ensureActive()
        if (!stillVisible(callerContext, isStillVisible)) return
        // A receipt is sent only when the sequence is above the stored mark, and a conversation
        // with no entry reads as 0 through optLong. For example, with a stored mark of 7, sequence
        // 9 is posted and sequence 7 is skipped.
        if (sequence > map(snapshot, "readThrough").optLong(conversation)) {
            val timestamp = now()
            val nonce = uuid()
            val body = obj(
                "address" to identity.address,
                "conversationKey" to conversation,
                "throughServerSeq" to sequence,
                "publishReceipt" to readReceiptsEnabled,
                "timestamp" to timestamp,
                "nonce" to nonce,
                "signature" to identity.sign(
                    statement(
                        "DRARAVAN_CHAT_RECEIPT_V1",
                        "action" to "read",
                        "address" to identity.address,
                        "conversationKey" to conversation,
                        "throughServerSeq" to sequence,
                        "publishReceipt" to readReceiptsEnabled,
                        "timestamp" to timestamp,
                        "nonce" to nonce,
                    )
                ),
            )
            api.request("/api/chat/receipts/read", token, "POST", body)
            // This second check means a call cancelled during the request does not move the stored
            // mark. The mark is written only after the request returns.
            currentCoroutineContext().ensureActive()
            snapshot.put("readThrough", map(snapshot, "readThrough").put(conversation, sequence))
            save()
        }
    }
}

// Evaluates the visibility check on the caller's context.
private suspend fun stillVisible(context: CoroutineContext, isStillVisible: () -> Boolean): Boolean =
    withContext(context) { isStillVisible() }
