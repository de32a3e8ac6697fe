/*
 * Extension and plain-function forms of one helper that awaits a loaded value, then folds it into
 * a MutableStateFlow by compare-and-set.
 */
package cc.draravan.nativeapp.domain

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

/** Starts a suspend read outside any lock, then publishes the result atomically. */
suspend fun <State, Value> MutableStateFlow<State>.awaitUpdate(
    load: suspend () -> Value,
    transform: (State, Value) -> State
) {
    val loaded = load()
    // Cancellation during load stops here, before any state is written.
    coroutineContext.ensureActive()
    while (true) {
        val current = value
        // transform may run more than once when another writer changes the value between the read
        // and the set.
        if (compareAndSet(current, transform(current, loaded))) return
    }
}

@JvmName("awaitUpdateOf")
suspend fun <State, Value> awaitUpdate(
    flow: MutableStateFlow<State>,
    load: suspend () -> Value,
    transform: (State, Value) -> State
) = flow.awaitUpdate(load, transform)
