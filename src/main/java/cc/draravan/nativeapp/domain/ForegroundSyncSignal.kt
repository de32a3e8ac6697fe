package cc.draravan.nativeapp.domain

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-local sync signal: no replay, a single buffered event, the oldest one dropped.
 */
object ForegroundSyncSignal {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun request() { events.tryEmit(Unit) }

    /**
     * Doubles from 1 s per failure, capped at 15 s: 3 failures give 8 s, 4 or more give 15 s.
     */
    fun retryDelay(failures: Int): Long =
        (1_000L shl failures.coerceIn(0, 4)).coerceAtMost(15_000L)
}
