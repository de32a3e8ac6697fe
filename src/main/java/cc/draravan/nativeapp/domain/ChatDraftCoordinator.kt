/*
 * Keeps one in-memory draft per account and conversation, loads it from the store once, and writes
 * edits back from a single background coroutine. Opening a key returns its StateFlow and queues a
 * load. Each edit bumps a revision and queues a save. The worker drains an unlimited channel of
 * keys, and one lock guards all entry state while store calls run outside it. When the worker
 * ends, unsaved loaded drafts are flushed and later edits or retries are refused.
 */
package cc.draravan.nativeapp.domain

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatDraftCoordinator(
    private val store: ChatDraftStore,
    ownerScope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private data class Key(val account: String, val conversation: String)
    private data class Write(val key: Key, val text: String, val revision: Long)
    private class Entry {
        val state = MutableStateFlow(ChatDraftState())
        var loaded = false
        /**
         * Revision of the last successful write; a draft is unsaved while its state revision is
         * higher than this.
         */
        var persistedRevision = 0L
        /**
         * Set while the key waits in the channel or is being processed, so a burst of edits
         * becomes one write of the latest text.
         */
        var queued = false
    }

    private val lock = Any()
    private val entries = mutableMapOf<Key, Entry>()
    private val work = Channel<Key>(Channel.UNLIMITED)
    private var closed = false

    init {
        ownerScope.launch(ioDispatcher) {
            try {
                for (key in work) process(key)
            } finally {
                // Collect loaded drafts with unsaved revisions and flush them even if cancelled.
                val pending = synchronized(lock) {
                    closed = true
                    entries.mapNotNull { (key, entry) ->
                        val state = entry.state.value
                        // Drafts whose load failed are skipped, so their empty text never
                        // overwrites what the store holds.
                        Write(key, state.text, state.revision).takeIf { entry.loaded && state.revision > entry.persistedRevision }
                    }
                }
                withContext(NonCancellable + ioDispatcher) {
                    pending.forEach { persist(it) }
                }
                work.close()
            }
        }
    }

    fun open(account: String, conversation: String): StateFlow<ChatDraftState> = synchronized(lock) {
        val key = key(account, conversation)
        entries.getOrPut(key) { Entry().also { enqueue(key, it) } }.state.asStateFlow()
    }

    fun edit(account: String, conversation: String, text: String): Boolean = synchronized(lock) {
        update(key(account, conversation), text, expectedRevision = null)
    }

    fun clearIfUnchanged(account: String, conversation: String, revision: Long): Boolean = synchronized(lock) {
        update(key(account, conversation), "", expectedRevision = revision)
    }

    fun retry(account: String, conversation: String) {
        synchronized(lock) {
            val key = key(account, conversation)
            val entry = entries[key] ?: return
            // Retry reloads an entry that never loaded and rewrites one that did; process picks
            // read or write from the loaded flag.
            if (closed) return
            entry.state.value = entry.state.value.copy(
                loading = !entry.loaded,
                loadFailed = false,
                saving = entry.loaded,
                saveFailed = false,
            )
            enqueue(key, entry)
        }
    }

    private fun key(account: String, conversation: String): Key {
        require(account.isNotBlank() && conversation.isNotBlank())
        return Key(account, conversation)
    }

    private fun update(key: Key, text: String, expectedRevision: Long?): Boolean {
        val entry = entries[key] ?: return false
        val current = entry.state.value
        // Edits before the load finishes are refused so loaded text cannot replace them. For
        // example, clearing at revision 3 fails if the user has since typed revision 4.
        if (closed || !entry.loaded || expectedRevision != null && current.revision != expectedRevision) return false
        // Same text after a failed save still bumps the revision, which forces another write
        // attempt.
        if (text == current.text && !current.saveFailed) return true
        entry.state.value = current.copy(
            text = text,
            revision = current.revision + 1,
            saving = true,
            saveFailed = false,
        )
        enqueue(key, entry)
        return true
    }

    private fun enqueue(key: Key, entry: Entry) {
        if (closed || entry.queued) return
        entry.queued = true
        // With unlimited capacity the send fails only once the channel is closed, and enqueue
        // already returns early once closed is set.
        check(work.trySend(key).isSuccess)
    }

    private fun process(key: Key) {
        val loaded = synchronized(lock) {
            entries.getValue(key).loaded
        }
        if (!loaded) {
            val result = runCatching { store.read(key.account, key.conversation) }
            synchronized(lock) {
                val entry = entries.getValue(key)
                entry.queued = false
                entry.loaded = result.isSuccess
                entry.state.value = ChatDraftState(
                    text = if (result.isSuccess) result.getOrNull().orEmpty() else "",
                    loading = false,
                    loadFailed = result.isFailure,
                )
            }
            return
        }
        val write = synchronized(lock) {
            val current = entries.getValue(key).state.value
            Write(key, current.text, current.revision)
        }
        persist(write)
    }

    private fun persist(write: Write) {
        val result = runCatching { store.write(write.key.account, write.key.conversation, write.text) }
        synchronized(lock) {
            val entry = entries.getValue(write.key)
            entry.queued = false
            if (result.isSuccess) entry.persistedRevision = write.revision
            val current = entry.state.value
            // For example, a write of revision 5 finishing while the state holds revision 7 keeps
            // saving true and requeues the key so revision 7 is written next.
            val hasNewerText = current.revision > write.revision
            entry.state.value = current.copy(
                saving = hasNewerText && !closed,
                saveFailed = result.isFailure,
            )
            if (hasNewerText) enqueue(write.key, entry)
        }
    }
}
