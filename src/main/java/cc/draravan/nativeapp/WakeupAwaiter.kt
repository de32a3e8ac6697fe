/*
 * Waits for the next wakeup; a closed channel gives a failed result instead of throwing.
 */
package cc.draravan.nativeapp

import kotlinx.coroutines.channels.Channel

private class WakeupAwaiter(
    private val wakeups: Channel<Unit>,
) {
    suspend operator fun invoke() = wakeups.receiveCatching()
}
