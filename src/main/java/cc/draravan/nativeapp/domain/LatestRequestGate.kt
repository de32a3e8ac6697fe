/*
 * Drops stale async results. begin hands out a new revision, invalidate bumps it without starting
 * a request, and load applies a read's result only if its revision is still the latest.
 */
package cc.draravan.nativeapp.domain

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class LatestRequestGate {
    private val revision = AtomicLong()

    fun begin(): Long = revision.incrementAndGet()

    fun invalidate() {
        revision.incrementAndGet()
    }

    fun isCurrent(request: Long): Boolean = revision.get() == request

    suspend inline fun <Value> load(
        request: Long,
        crossinline read: suspend () -> Value,
        apply: (Value) -> Unit
    ) {
        if (!isCurrent(request)) return
        try {
            val result = read()
            // Checked after read, so a result that arrives in a cancelled coroutine is never
            // applied.
            coroutineContext.ensureActive()
            if (isCurrent(request)) apply(result)
        } catch (error: Exception) {
            // Failures of superseded requests are dropped; cancellation always propagates.
            if (error is CancellationException || isCurrent(request)) throw error
        }
    }
}
