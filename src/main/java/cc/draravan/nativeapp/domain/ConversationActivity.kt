/*
 * Tracks the local user's composing activity for one conversation peer and exchanges it with a
 * server through the injected request function. Callers report edits, recording and foreground
 * changes. While in the foreground, a polling coroutine derives the local state, publishes it, and
 * copies the peer's reported state into peerState. The loop reads fields that the callers write.
 * close sends a final idle and then cancels the private scope.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ConversationActivity(parent: CoroutineScope, private val uid: String, private val request: suspend (String, String, JSONObject?) -> JSONObject, private val clock: () -> Long = System::nanoTime) {
    val peerState = MutableStateFlow("idle")
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling this scope leaves the parent
     * running, and one failed child does not cancel the others.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val device = uuid()
    private var loop: Job? = null
    private var enabled = false
    private var recording = false
    private var lastEdit = 0L
    private var lastSent = "idle"
    private var sentAt = 0L
    private var sequence = 0

    /**
     * A value of 0 means there is no recent edit; otherwise it holds the clock time of the last
     * non-empty edit.
     */
    fun edit(nonempty: Boolean) { if (enabled) lastEdit = if (nonempty) clock() else 0L }
    fun recording(active: Boolean) { recording = active && enabled; if (!recording) lastEdit = 0L }
    fun foreground(active: Boolean) {
        // Repeated calls with the same value do nothing, so at most one loop runs.
        if (enabled == active) return; enabled = active
        loop?.cancel(); loop = null
        if (!active) { recording = false; lastEdit = 0L; peerState.value = "idle"; clear(); return }
        loop = scope.launch {
            // clock values are in nanoseconds
            var nextFetch = 0L; var peerUntil = 0L
            while (isActive && enabled) {
                val now = clock()
                // Typing lasts 3 s after the last edit.
                val state = if (recording) "recording" else if (lastEdit > 0 && now - lastEdit < 3_000_000_000L) "typing" else "idle"
                // Non-idle states are re-sent every 2 s as a heartbeat. lastSent advances even
                // when publish fails.
                if (state != lastSent || (state != "idle" && now - sentAt >= 2_000_000_000L)) { runCatching { publish(state) }; lastSent = state; sentAt = now }
                if (now >= nextFetch) {
                    // The loop ticks every 250 ms, but the server is polled at most every 2 s.
                    nextFetch = now + 2_000_000_000L
                    try {
                        val start = clock(); val response = request("/api/chat/activity?peerUid=${segment(uid)}","GET",null)
                        // server without activity support: stop polling
                        if (!response.optBoolean("supported")) { peerState.value = "idle"; enabled = false; return@launch }
                        val activity = response.map("activity"); val peer = activity.str("state")
                        // remaining lifetime of the peer state in milliseconds, by server time
                        val lifetime = if (peer == "idle") 0L else Duration.between(Instant.parse(response.str("serverTime")), Instant.parse(activity.str("expiresAt"))).toMillis()
                        val elapsed = (clock() - start) / 1_000_000
                        val effective = lifetime - elapsed
                        // Example: serverTime 12:00:00, expiresAt 12:00:05 gives lifetime 5000 ms;
                        // with a 300 ms round trip, effective is 4700 and the peer state holds 4.7
                        // s. A lifetime outside 0..6100 or an unknown state keeps the previous
                        // value.
                        if (lifetime in 0..6100 && peer in setOf("idle","typing","recording")) { peerState.value = if (effective > 0) peer!! else "idle"; peerUntil = clock() + maxOf(0L, effective) * 1_000_000 }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { }
                }
                if (peerState.value != "idle" && clock() >= peerUntil) peerState.value = "idle"
                delay(250)
            }
        }
    }
    /**
     * The sequence number also advances on failed sends.
     */
    private suspend fun publish(state: String) { sequence++; request("/api/chat/activity","POST",obj("peerUid" to uid,"state" to state,"deviceId" to device,"sequence" to sequence)) }
    private fun clear() { scope.launch { runCatching { withTimeout(1500){ publish("idle") } }; lastSent = "idle" } }
    /**
     * finally cancels the scope even if the idle publish times out or fails.
     */
    fun close() { loop?.cancel(); recording = false; lastEdit = 0; enabled = false; peerState.value = "idle"; scope.launch { try { withTimeout(1500){ publish("idle") } } catch (e: Exception) { } finally { scope.cancel() } } }
}
