/*
 * Suspends while collecting ForegroundSyncSignal events into a HintWakeupCollector built from the
 * three wakeup channels, for as long as that flow runs.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import kotlinx.coroutines.channels.Channel

internal suspend fun collectForegroundHints(
    wakeups: Channel<Unit>,
    contactWakeups: Channel<Unit>,
    callWakeups: Channel<Unit>,
) {
    ForegroundSyncSignal.events.collect(
        HintWakeupCollector(wakeups, contactWakeups, callWakeups),
    )
}
