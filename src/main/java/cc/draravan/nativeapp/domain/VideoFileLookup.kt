/*
 * Returns a decrypted copy of a chat video, keeping its ciphertext in a shared disk cache keyed by
 * media id and SHA-256. A striped mutex serializes work on each cache entry, and diskLock guards
 * file checks, deletes, renames and pruning. A stale or unverifiable entry is replaced by a fresh,
 * verified download unless cachedOnly is set.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class VideoFileLookup(
    private val media: JSONObject,
    private val cache: MediaCipherCache,
    private val cachedOnly: Boolean,
    private val download: suspend (File) -> Unit,
    private val plaintextDirectory: File,
    private val created: Ref.ObjectRef<ChatMediaFileLease>,
) {
    suspend operator fun invoke(): ChatMediaFileLease? {
        val sha = str(media, "sha256")!!
        require(sha.matches(Regex("[a-f0-9]{64}")))
        val digest = hex(sha256("${str(media, "id")}|$sha".toByteArray()))
        val callerContext = coroutineContext
        // Masking the sign bit keeps the index non-negative, so one digest always maps to the same
        // mutex.
        val mutex = cache.locks[(digest.hashCode() and Int.MAX_VALUE) % cache.locks.size]
        mutex.withLock {
            var cached = File(cache.directory, "$digest.bin")
            // The ciphertext is the plaintext size plus a 16-byte tag.
            var ok = cache.diskLock.withLock { cached.isFile && cached.length() == media.optLong("size") + 16L && cache.now() - cached.lastModified() <= cache.maxAgeMs }
            // Cancellation is rethrown. Any other verification failure marks the entry as invalid.
            if (ok) ok = runCatching { ChatMediaFiles.verifyCiphertext(media, cached, callerContext::ensureActive); true }.getOrElse { if (it is CancellationException) throw it; false }
            if (!ok) {
                cache.diskLock.withLock { cached.delete() }
                // Returns null only when no valid cached copy exists.
                if (cachedOnly) return null
                check(cache.directory.mkdirs() || cache.directory.isDirectory)
                // The download goes to a temp file, so the cached name appears only after
                // verification. The finally block deletes the temp file if the download or
                // verification fails.
                val partial = File.createTempFile("draravan-download-", ".tmp", cache.directory)
                try {
                    download(partial); callerContext.ensureActive()
                    ChatMediaFiles.verifyCiphertext(media, partial, callerContext::ensureActive)
                    cache.diskLock.withLock { check(partial.renameTo(cached)); cached.setLastModified(cache.now()); cache.prune() }
                    ok = true }
                finally { partial.delete() }
            }
            if (!ok) error("Check failed.")
            // On failure, the ciphertext is deleted so the next call downloads it again. A
            // cancellation leaves it in place.
            return try { ChatMediaFiles.decrypt(media, cached, plaintextDirectory, callerContext::ensureActive).also { created.element = it } } catch (e: Throwable) { if (e !is CancellationException) cache.diskLock.withLock { cached.delete() }; throw e }
        }
    }
}
