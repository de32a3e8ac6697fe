/*
 * Writes in-memory ciphertext into the cache the same way the file-based store does, but it
 * verifies the sha256 before locking and skips the size check.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File

internal suspend fun MediaCipherCache.storeMedia(media: JSONObject, ciphertext: ByteArray): Result<Unit> {
    val sha = media.str("sha256")!!
    // A failure here throws IllegalArgumentException to the caller instead of producing a failed
    // Result.
    require(Regex("[a-f0-9]{64}").matches(sha) && hex(sha256(ciphertext)) == sha)
    val digest = hex(sha256("${media.str("id")}|$sha".toByteArray()))
    // Striped lock picked by the entry name's hash
    val key = locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size]
    key.withLock {
        diskLock.withLock {
            return runCatching {
                check(directory.mkdirs() || directory.isDirectory)
                val temp = File.createTempFile("media-", ".tmp", directory)
                try {
                    temp.writeBytes(ciphertext)
                    // The entry name is created only after the whole write has finished.
                    check(temp.renameTo(File(directory, "$digest.bin")))
                } finally {
                    temp.delete()
                }
                prune()
            }
        }
    }
}
