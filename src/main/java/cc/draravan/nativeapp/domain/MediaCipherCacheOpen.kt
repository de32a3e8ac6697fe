/*
 * Opens encrypted media through an on-disk ciphertext cache, downloading and caching it on a miss.
 * A per-key lock serializes work on one item, and diskLock guards each file operation.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun MediaCipherCache.openMedia(media: JSONObject, download: suspend () -> ByteArray): ByteArray {
    val hash = media.str("sha256")!!
    require(hash.matches(Regex("[a-f0-9]{64}"))) { "媒体完整性信息无效" }
    // The key combines id and hash, so the same content under another id gets its own file.
    val cacheKey = hex(sha256("${media.str("id")}|$hash".toByteArray(Charsets.UTF_8)))
    // One lock per key bucket; diskLock guards every touch of the cache directory.
    return locks[(cacheKey.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
    val file = File(directory, "$cacheKey.bin")
    val cached = diskLock.withLock {
        // Files outside the size range, older than maxAgeMs or unreadable count as misses.
        file.takeIf { it.isFile && it.length() in 17L..ChatMediaLimits.ciphertextBytes && now() - it.lastModified() <= maxAgeMs }
            ?.let { runCatching { it.readBytes() }.getOrNull() }
    }
    cached?.let {
        runCatching { EncryptedMedia.open(media, it) }.getOrNull()?.also {
            // Refreshing the timestamp restarts the age check for entries in use.
            diskLock.withLock { file.setLastModified(now()) }
            return@withLock it
        }
    }
    diskLock.withLock { file.delete() }
    val sealed = download()
    coroutineContext.ensureActive()
    // A failed decryption throws here, before anything is cached.
    val opened = EncryptedMedia.open(media, sealed)
    diskLock.withLock {
        // Caching errors are swallowed, so the decrypted bytes are still returned.
        runCatching {
            check(directory.mkdirs() || directory.isDirectory)
            if (sealed.size <= maxBytes) {
                // Writing a temp file and renaming it keeps partial files out of the cache path.
                val temporary = File.createTempFile("media-", ".tmp", directory)
                try {
                    temporary.writeBytes(sealed)
                    check(temporary.renameTo(file))
                    file.setLastModified(now())
                } finally {
                    temporary.delete()
                }
            }
            prune()
        }
    }
        opened
    }
}
