/*
 * Waits for the next call wakeup; a closed channel gives a failed result instead of throwing.
 */
package cc.draravan.nativeapp

import kotlinx.coroutines.channels.Channel

private class CallWakeupAwaiter(
    private val callWakeups: Channel<Unit>,
) {
    suspend operator fun invoke() = callWakeups.receiveCatching()
}
