/*
 * Keeps one MediaDraft flow per account and conversation and lets only the newest load or set for
 * that pair change it. Load, set and clear bump the entry's revision, and a launched load compares
 * its captured revision after reading, so superseded results are closed, not published. Replaced
 * or cleared attachments are closed, and checkCapacity bounds what other entries hold.
 */
package cc.draravan.nativeapp.domain

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns serialized picker loads and pending-media budgets per account and conversation.
 */
class MediaDraftCoordinator(
    private val scope: CoroutineScope,
    private val maximumBytes: Long = 134_217_728L,
) {
    private data class Key(val account: String, val conversation: String)

    internal class Entry {
        val state = MutableStateFlow(MediaDraft())
        var revision = 0L
        var job: Job? = null
    }

    private val entries = mutableMapOf<Key, Entry>()

    private fun entry(account: String, conversation: String): Entry =
        entries.getOrPut(Key(account, conversation)) { Entry() }

    /**
     * Counts only attachments held by other entries: with 100 bytes held elsewhere, a 50-byte
     * attachment and maximumBytes of 120, the total of 150 exceeds the budget and check throws
     * IllegalStateException.
     */
    internal fun checkCapacity(target: Entry, attachment: MediaAttachment) {
        val attachments = entries.values
            .filter { it !== target }
            .mapNotNull { it.state.value.attachment }
        // At most 8 pending attachments in other conversations, within the byte budget
        check(
            attachments.size < 8 &&
                attachments.sumOf { it.size } + attachment.size <= maximumBytes,
        ) {
            "待发送附件较多，请先发送或移除其他会话的附件"
        }
    }

    fun open(account: String, conversation: String): StateFlow<MediaDraft> =
        entry(account, conversation).state

    fun load(
        account: String,
        conversation: String,
        read: suspend () -> MediaAttachment,
    ) {
        val entry = entry(account, conversation)
        entry.job?.cancel()
        val revision = ++entry.revision
        entry.state.value = entry.state.value.copy(loading = true, error = "")
        entry.job = scope.launch {
            var loaded: MediaAttachment? = null
            try {
                val attachment = read()
                loaded = attachment
                // A cancellation that arrives while read runs surfaces here, and finally closes
                // the unused result.
                ensureActive()
                // Stale result: return, leaving loaded set so finally closes it.
                if (entry.revision != revision) return@launch
                // A capacity failure is caught below, shown as the error, and the attachment is
                // closed.
                checkCapacity(entry, attachment)
                entry.state.value.attachment
                    ?.takeIf { it !== attachment }
                    ?.close()
                entry.state.value = MediaDraft(attachment)
                // The state now owns the attachment, so finally must not close it.
                loaded = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (entry.revision == revision) {
                    entry.state.value = entry.state.value.copy(
                        error = exception.message ?: "无法读取媒体，请重试",
                    )
                }
            } finally {
                loaded?.close()
                // Only the current request may end the loading indicator; a superseded one leaves
                // it to its successor.
                if (entry.revision == revision) {
                    entry.state.value = entry.state.value.copy(loading = false)
                }
            }
        }
    }

    fun set(
        account: String,
        conversation: String,
        attachment: MediaAttachment,
    ) {
        val entry = entry(account, conversation)
        // Runs first, so a rejected attachment leaves the existing draft and any running load
        // untouched.
        checkCapacity(entry, attachment)
        ++entry.revision
        entry.job?.cancel()
        val previous = entry.state.value.attachment
        if (previous !== attachment) previous?.close()
        entry.state.value = MediaDraft(attachment)
    }

    fun clearIfSame(
        account: String,
        conversation: String,
        submitted: MediaAttachment?,
    ) {
        val entry = entry(account, conversation)
        val current = entry.state.value.attachment
        // The identity check keeps a newer attachment, set after submission, from being cleared or
        // closed.
        if (current === submitted) {
            entry.state.value = entry.state.value.copy(attachment = null)
            submitted?.close()
        }
    }

    fun dismissError(account: String, conversation: String) {
        val entry = entry(account, conversation)
        entry.state.value = entry.state.value.copy(error = "")
    }

    fun clear() {
        entries.values.forEach { entry ->
            ++entry.revision
            entry.job?.cancel()
            entry.state.value.attachment?.close()
            entry.state.value = MediaDraft()
        }
        // Flows returned earlier are reset but detached; a later open creates a fresh entry.
        entries.clear()
    }
}
