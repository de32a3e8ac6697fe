/*
 * Copies a ciphertext file into the cache under a name hashed from the media id and sha256,
 * checking the copy's size and digest before renaming it into place and pruning. Disk errors come
 * back as a failed Result, while a missing or malformed sha256 throws before any lock is taken.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

internal suspend fun MediaCipherCache.storeFile(media: JSONObject, ciphertext: File): Result<Unit> {
    val sha = media.str("sha256")!!
    require(Regex("[a-f0-9]{64}").matches(sha))
    val digest = hex(sha256("${media.str("id")}|$sha".toByteArray()))
    // Striped lock picked by the entry name's hash
    val key = locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size]
    key.withLock {
        diskLock.withLock {
            return runCatching {
                check(directory.mkdirs() || directory.isDirectory)
                val temp = File.createTempFile("media-", ".tmp", directory)
                try {
                    val copied = MessageDigest.getInstance("SHA-256")
                    // Hashing while streaming means the check below verifies exactly the bytes
                    // that reached the temp file.
                    DigestInputStream(ciphertext.inputStream(), copied).use { input ->
                        temp.outputStream().use { output -> input.copyTo(output, 65536) }
                    }
                    check(temp.length() in 17L..ChatMediaLimits.ciphertextBytes &&
                        hex(copied.digest()) == sha)
                    check(temp.renameTo(File(directory, "$digest.bin")))
                } finally {
                    // Removes the temp copy if the rename never happened.
                    temp.delete()
                }
                prune()
            }
        }
    }
}
