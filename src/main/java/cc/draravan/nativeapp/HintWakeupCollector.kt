package cc.draravan.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted hint as a wakeup to the sync, contact and call loops. */
internal class HintWakeupCollector<T>(
    private val wakeups: Channel<Unit>,
    private val contactWakeups: Channel<Unit>,
    private val callWakeups: Channel<Unit>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // trySend never suspends, so a failed send is ignored and emit does not block the hint
        // flow.
        wakeups.trySend(Unit)
        contactWakeups.trySend(Unit)
        callWakeups.trySend(Unit)
    }
}
