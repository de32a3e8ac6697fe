/*
 * Deletes a media record's cached ciphertext file under its striped lock and then the shared disk
 * lock, the same lock order the store functions use.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File

internal suspend fun MediaCipherCache.removeMedia(media: JSONObject) {
    val sha = media.str("sha256")!!
    if (!Regex("[a-f0-9]{64}").matches(sha)) return
    val digest = hex(sha256("${media.str("id")}|$sha".toByteArray()))
    // Striped lock picked by the entry name's hash
    val key = locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size]
    key.withLock {
        diskLock.withLock {
            File(directory, "$digest.bin").delete()
        }
    }
}
