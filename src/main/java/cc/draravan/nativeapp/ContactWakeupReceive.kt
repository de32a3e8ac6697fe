package cc.draravan.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * Waits for the next contacts/group wakeup, reporting a closed channel
 * through the returned [ChannelResult].
 */
internal suspend fun receiveContactWakeup(contactWakeups: Channel<Unit>): ChannelResult<Unit> =
    contactWakeups.receiveCatching()
