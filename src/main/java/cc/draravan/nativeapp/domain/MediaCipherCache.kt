/*
 * Keeps encrypted media on disk for one account and decrypts it when it is read. Each entry is a
 * file named by the hex SHA-256 of "id|sha256", both taken from the media JSON. A mutex picked
 * from a fixed stripe of 16 serializes work on one entry. Inside that mutex, diskLock serializes
 * directory changes, reads and pruning. Every write path ends in prune(), which bounds the
 * directory by age and total size.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MediaCipherCache(
    root: File,
    accountId: String,
    internal val maxBytes: Long = 128L * 1024 * 1024,
    internal val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000,
    internal val now: () -> Long = System::currentTimeMillis,
) {
    // Ciphertexts are kept per account, in a directory named by the hex SHA-256 of the account id.
    internal val directory = File(root, sha256(accountId.toByteArray()).hex())
    /**
     * Striped entry locks. The index is the digest's hash made non-negative, modulo 16, so one
     * digest always maps to the same mutex, and unrelated digests may share one.
     */
    internal val locks = Array(16) { Mutex() }
    /**
     * Every method takes its stripe lock before diskLock, never the reverse, which keeps the two
     * locks from deadlocking.
     */
    internal val diskLock = Mutex()

    suspend fun open(media: JSONObject, download: suspend () -> ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // On a miss, the downloaded ciphertext is decrypted before it is stored, so bytes that
        // fail to open are never cached. The Result returned by store is ignored, so a failed
        // write still returns the plaintext.
        cached(media) ?: download().let { ciphertext ->
            EncryptedMedia.open(media, ciphertext).also { store(media, ciphertext) }
        }
    }

    suspend fun videoFile(
        media: JSONObject,
        plaintextDirectory: File,
        cachedOnly: Boolean,
        download: suspend (File) -> Unit,
    ): ChatMediaFileLease {
        var lease: ChatMediaFileLease? = null
        try {
            return withContext(Dispatchers.IO) {
                val sha = media.str("sha256")!!
                // A missing sha256 throws at the !!, and a value that is not lowercase hex throws
                // here. Either failure reaches the catch below and is rethrown.
                require(sha.matches(Regex("[a-f0-9]{64}")))
                val digest = sha256("${media.str("id")}|$sha".toByteArray()).hex()
                locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
                    val cipherFile = File(directory, "$digest.bin")
                    if (!cipherFile.isFile) {
                        if (cachedOnly) throw FileNotFoundException(cipherFile.path)
                        directory.mkdirs()
                        // The download writes to a .part file and is renamed afterwards, so an
                        // interrupted download never looks like a finished .bin entry. prune's
                        // name pattern also skips .part files.
                        val partial = File(directory, "$digest.part")
                        download(partial)
                        diskLock.withLock {
                            if (!partial.renameTo(cipherFile)) throw IOException("Could not store ${cipherFile.name}")
                            prune()
                        }
                    }
                    plaintextDirectory.mkdirs()
                    val plaintext = File(plaintextDirectory, digest)
                    val fileLease = ChatMediaFileLease(plaintext)
                    // The lease is published before decryption, so if writing or opening fails,
                    // the catch below can close it.
                    lease = fileLease
                    plaintext.writeBytes(EncryptedMedia.open(media, cipherFile.readBytes()))
                    fileLease
                }
            }
        } catch (error: Throwable) {
            // A lease handed out before the failure must not outlive it.
            lease?.close()
            throw error
        }
    }

    suspend fun storeFile(media: JSONObject, ciphertext: File): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val sha = media.str("sha256")!!
            require(sha.matches(Regex("[a-f0-9]{64}")))
            val digest = sha256("${media.str("id")}|$sha".toByteArray()).hex()
            locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
                diskLock.withLock {
                    directory.mkdirs()
                    ciphertext.copyTo(File(directory, "$digest.bin"), overwrite = true)
                    prune()
                }
            }
        }
    }

    suspend fun store(media: JSONObject, ciphertext: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val sha = media.str("sha256")!!
            require(sha.matches(Regex("[a-f0-9]{64}")))
            val digest = sha256("${media.str("id")}|$sha".toByteArray()).hex()
            locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
                diskLock.withLock {
                    directory.mkdirs()
                    File(directory, "$digest.bin").writeBytes(ciphertext)
                    prune()
                }
            }
        }
    }

    suspend fun cached(media: JSONObject): ByteArray? = withContext(Dispatchers.IO) {
        val sha = media.str("sha256")!!
        // An invalid digest counts as a miss, but a missing sha256 still throws at the !! above.
        if (!sha.matches(Regex("[a-f0-9]{64}"))) return@withContext null
        val id = media.str("id")
        val digest = sha256("$id|$sha".toByteArray()).hex()
        locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
            val ciphertext = diskLock.withLock {
                File(directory, "$digest.bin").takeIf {
                    // A file outside 17..ChatMediaLimits.ciphertextBytes bytes, or older than
                    // maxAgeMs, counts as a miss but is left on disk. Read and decryption errors
                    // also return null.
                    it.isFile && it.length() in 17L..ChatMediaLimits.ciphertextBytes &&
                        now() - it.lastModified() <= maxAgeMs
                }?.runCatching { readBytes() }?.getOrNull()
            } ?: return@withLock null
            runCatching { EncryptedMedia.open(media, ciphertext) }.getOrNull()
        }
    }

    suspend fun remove(media: JSONObject) {
        withContext(Dispatchers.IO) {
            // A missing sha256 makes this a no-op, and its format is not checked here.
            val sha = media.str("sha256") ?: return@withContext
            val digest = sha256("${media.str("id")}|$sha".toByteArray()).hex()
            locks[(digest.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
                diskLock.withLock { File(directory, "$digest.bin").delete() }
            }
        }
    }

    /**
     * Callers hold diskLock, so pruning never deletes a file while another method is reading or
     * writing it.
     */
    internal fun prune() {
        // Oldest entries go first while they are expired or the total size exceeds maxBytes.
        val files = directory.listFiles()?.filter {
            it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.bin"))
        }.orEmpty()
        var retained = files.sumOf { it.length() }
        // Example with maxBytes = 128 MB and files of 60, 50 and 40 MB, oldest first: retained is
        // 150, so the 60 MB file goes, leaving 90, and the rest stay. Expired files go regardless
        // of size.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (now() - file.lastModified() > maxAgeMs || retained > maxBytes) {
                val size = file.length()
                // If a delete fails, retained stays unchanged, so newer files can still be
                // removed.
                if (file.delete()) retained -= size
            }
        }
    }
}
