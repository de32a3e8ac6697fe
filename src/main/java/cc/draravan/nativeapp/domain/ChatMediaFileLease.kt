/*
 * Ties a media file to a lease that deletes it on close. Close runs the beforeClose callbacks,
 * then deletes the file, then runs the single onClose release. A callback registered after close
 * runs at once.
 */
package cc.draravan.nativeapp.domain

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class ChatMediaFileLease(val file: File) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private var nextHandler = 0
    private val beforeClose = linkedMapOf<Int, () -> Unit>()
    private var release: (() -> Unit)? = null

    val isClosed: Boolean get() = closed.get()

    @Synchronized
    internal fun onClose(block: () -> Unit) {
        if (isClosed) {
            block()
        } else {
            // Only one release is kept, and a later call replaces it.
            release = block
        }
    }

    // Returns a handle that unregisters the block again.
    @Synchronized
    fun beforeClose(block: () -> Unit): () -> Unit {
        if (isClosed) {
            block()
            return {}
        }
        val handler = ++nextHandler
        beforeClose[handler] = block
        return { synchronized(this) { beforeClose.remove(handler) } }
    }

    override fun close() {
        // compareAndSet lets only the first of concurrent close calls do the work.
        if (!closed.compareAndSet(false, true)) return
        // Callbacks are taken and cleared under the lock but run outside it, and a failing one
        // does not stop the rest.
        val cleanup = synchronized(this) {
            beforeClose.values.toList().also { beforeClose.clear() }
        }
        cleanup.forEach { runCatching(it) }
        file.delete()
        synchronized(this) {
            val block = release
            release = null
            block
        }?.invoke()
    }
}
