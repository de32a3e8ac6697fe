/*
 * Keeps the friend requests, friends and groups in app state current while this sync generation
 * matches model.epoch. Each pass fetches incoming requests and friends through the API with
 * captured, then groups from the repository, writes all three in one state copy and refreshes chat
 * notification preferences. Errors are ignored, and the loop then waits for a contact wakeup or
 * the timeout.
 */
package cc.draravan.nativeapp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.domain.ChatRepository

/**
 * Contact and group snapshots are reloaded after each contact wakeup or
 * after a fifteen-second timeout.
 */
internal suspend fun CoroutineScope.runFriendsSync(
    generation: Long,
    model: AppModel,
    captured: String,
    repository: ChatRepository,
    contactWakeups: Channel<Unit>,
) {
    while (coroutineContext.isActive && generation == model.epoch) {
        try {
            val requests = model.api.request("/api/accounts/friends/requests", captured)
            val incoming = list(requests, "incoming")
            val friends = model.api.request("/api/accounts/friends", captured)
            val nextFriends = list(friends, "friends")
            val groups = repository.groups()
            ensureActive()
            // Rechecked after the suspending fetches, so a superseded generation cannot overwrite
            // newer state.
            if (generation == model.epoch) {
                model.state.value = model.state.value.copy(
                    friends = nextFriends,
                    requests = incoming,
                    groups = groups,
                )
                model.refreshChatNotificationPreferences(captured)
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so the general catch below does not swallow cancellation and keep looping.
            throw cancellation
        } catch (e: Exception) {
            // Retried after the next wakeup or timeout.
        }

        // The timeout keeps refreshing when no wakeup arrives.
        val wake = withTimeoutOrNull(15_000) { receiveContactWakeup(contactWakeups) }
        // A timeout gives null and loops again; only a closed channel ends the sync.
        if (wake?.isClosed == true) return
    }
}
