/*
 * Holds one conversation's two-party auto-delete setting in a state flow, reading it with GET and
 * changing it with PUT on the same per-peer path through the injected request function. Every
 * response passes through ChatAutoDeletePolicy.validate, checked against the previous snapshot,
 * before it replaces state, and sync runs only after that succeeds. The busy flag blocks
 * overlapping requests, and confirmed lets change run only on a freshly validated snapshot. A
 * failed change restores the pre-change state and calls refresh, while close cancels in-flight
 * work and resets state.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ChatAutoDeleteController(
    parent: CoroutineScope,
    private val uid: String,
    private val request: suspend (String, String, JSONObject?) -> JSONObject,
    private val sync: () -> Unit,
) {
    val state = MutableStateFlow(ChatAutoDeleteState())
    /**
     * SupervisorJob is parented to the caller's Job, so cancelling the parent still reaches this
     * scope, but close cancels only this controller's requests, and one failed launch does not
     * cancel the others.
     */
    private val scope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]),
    )
    private val path = "/api/chat/conversations/${segment(uid)}/auto-delete"

    fun refresh() {
        // A call made while a request is in flight is dropped, not queued.
        if (state.value.busy) return
        // Clearing confirmed here makes change return early until the GET result has validated.
        state.value = state.value.copy(busy = true, confirmed = false, notice = "")
        scope.launch {
            try {
                // Passing the old snapshot rejects a response whose revision or clearedThroughSeq
                // went backwards; such a rejection lands in the generic catch like a network
                // error.
                state.value = ChatAutoDeleteState(
                    snapshot = request(path, "GET", null).let { response ->
                        ChatAutoDeletePolicy.validate(response, uid, state.value.snapshot)
                    },
                    busy = false,
                    confirmed = true,
                )
                sync()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The last validated snapshot is kept; only the flags and the notice change, with
                // fixed fallback text when the exception has no message.
                state.value = state.value.copy(
                    busy = false,
                    confirmed = false,
                    notice = error.message ?: "无法确认双方设置",
                )
            }
        }
    }

    fun change(days: Int, expectedRevision: Int) {
        val current = state.value
        // For example, days = 14 is not in the allowed list, so the call returns silently.
        if (!current.confirmed || current.busy || days !in ChatAutoDeletePolicy.days) return
        val policy = current.snapshot?.map("policy") ?: return
        // The caller's revision must equal the snapshot's (3 against 4 is ignored), and the same
        // value is sent as expectedRevision in the PUT body.
        if (policy.optInt("revision") != expectedRevision) return
        state.value = current.copy(busy = true, confirmed = false)
        scope.launch {
            try {
                // The response is validated against current.snapshot, which was captured before
                // launching.
                state.value = ChatAutoDeleteState(
                    snapshot = request(
                        path,
                        "PUT",
                        obj(
                            "version" to 1,
                            "days" to days,
                            "expectedRevision" to expectedRevision,
                        ),
                    ).let { response -> ChatAutoDeletePolicy.validate(response, uid, current.snapshot) },
                    busy = false,
                    confirmed = true,
                )
                sync()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The PUT outcome is unknown, so the pre-change state comes back unconfirmed; busy
                // is false because the guard above required it.
                state.value = current.copy(
                    confirmed = false,
                    notice = "修改结果待服务器确认，请刷新后查看。",
                )
                // This works because busy is already false, so refresh does not skip and re-reads
                // the server state.
                refresh()
            }
        }
    }

    fun close() {
        scope.cancel()
        // Resetting drops the cached snapshot, so no stale policy stays visible.
        state.value = ChatAutoDeleteState()
    }
}
