package cc.draravan.nativeapp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Background call discovery while no meeting is open.
 *
 * Discovery runs once, then again after each call wakeup or after a
 * four-second timeout, for as long as this sync generation is current.
 */
internal suspend fun CoroutineScope.runCallDiscovery(
    generation: Long,
    model: AppModel,
    callWakeups: Channel<Unit>,
) {
    suspend fun discoverCall() {
        if (model.meeting != null) return
        try {
            model.callEngine?.discover()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Discovery is retried after the next wakeup or timeout.
        }
    }

    if (!coroutineContext.isActive || generation != model.epoch) return
    discoverCall()
    while (coroutineContext.isActive && generation == model.epoch) {
        // A null result means the four seconds passed with no wakeup, so discovery still runs;
        // only a closed channel ends the loop.
        val wake = withTimeoutOrNull(4_000L) { callWakeups.receiveCatching() }
        if (wake?.isClosed == true) return
        // Re-checked after the wait because the generation may have changed while suspended.
        if (coroutineContext.isActive && generation == model.epoch) {
            discoverCall()
        }
    }
}
