/*
 * Encrypts a video stream with AES-GCM into a temporary file in the given directory, then returns
 * that file with a JSON descriptor holding the key, IV, ciphertext SHA-256 and metadata. seal
 * checks type, size and scope, streams the input in 64 KiB chunks and hashes the ciphertext as it
 * is written. It then checks the byte counts against the declared size. The caller owns the result
 * and deletes its file through close.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.obj
import java.io.File
import java.io.InputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.json.JSONObject

class StagedChatMedia(
    val file: File,
    val descriptor: JSONObject
) {
    /**
     * Returns the declared plaintext size, or 0 if the descriptor lacks the key, since optLong
     * falls back to 0.
     */
    val size: Long get() = descriptor.optLong("size")

    fun close() {
        file.delete()
    }

    companion object {
        fun seal(
            input: InputStream,
            size: Long,
            mime: String,
            name: String,
            scope: String,
            peerUid: String,
            groupId: String,
            directory: File,
            checkpoint: () -> Unit = {}
        ): StagedChatMedia {
            require(mime in ChatMediaLimits.videoTypes && ChatMediaLimits.accepts(mime, size)) {
                "视频不能超过约 100 MB"
            }
            require(scope in setOf("direct", "group"))
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case.
            check(directory.mkdirs() || directory.isDirectory)
            val id = uuid()
            val key = ByteArray(32).also(SecureRandom()::nextBytes)
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance()).apply {
                // The associated data binds id, MIME type and size to the ciphertext, so
                // decryption must rebuild the same string; 128 is the tag length in bits.
                init(true, AEADParameters(KeyParameter(key), 128, iv, "$id|$mime|$size".toByteArray()))
            }
            val file = File.createTempFile("draravan-cipher-", ".bin", directory)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var plaintextBytes = 0L
                DigestOutputStream(file.outputStream(), digest).use { output ->
                    val plain = ByteArray(64 * 1024)
                    // The 32 spare bytes leave room for output held back by the cipher plus the
                    // final 16-byte tag.
                    val encrypted = ByteArray(plain.size + 32)
                    try {
                        while (true) {
                            // checkpoint runs before each read and before finishing, so the caller
                            // can abort by throwing; the outer catch then deletes the file.
                            checkpoint()
                            val read = input.read(plain)
                            if (read < 0) {
                                checkpoint()
                                val finalBytes = cipher.doFinal(encrypted, 0)
                                if (finalBytes > 0) output.write(encrypted, 0, finalBytes)
                                break
                            }
                            // Fails as soon as the stream grows past the declared size, without
                            // reading the rest.
                            if (plaintextBytes + read > size) {
                                throw IllegalArgumentException("视频内容长度已变化，请重新选择")
                            }
                            val produced = cipher.processBytes(
                                plain,
                                0,
                                read,
                                encrypted,
                                0
                            )
                            if (produced > 0) output.write(encrypted, 0, produced)
                            plaintextBytes += read
                        }
                    } finally {
                        plain.fill(0)
                        encrypted.fill(0)
                    }
                }
                // Catches a stream that ended short of the declared size.
                if (plaintextBytes != size) {
                    throw IllegalArgumentException("视频内容长度已变化，请重新选择")
                }
                // GCM appends a 16-byte authentication tag to the ciphertext.
                if (file.length() != size + 16) {
                    throw IllegalArgumentException("视频内容长度已变化，请重新选择")
                }
                checkpoint()
                // The sha256 field covers the ciphertext, because the digest wraps the file
                // stream; the name is cut to 120 characters.
                return StagedChatMedia(
                    file,
                    obj(
                        "id" to id,
                        "key" to b64(key),
                        "iv" to b64(iv),
                        "sha256" to hex(digest.digest()),
                        "mime" to mime,
                        "contentType" to mime,
                        "name" to name.take(120),
                        "size" to size,
                        "version" to 2,
                        "scope" to scope,
                        "peerUid" to peerUid,
                        "groupId" to groupId,
                        "durationMs" to 0
                    )
                )
            } catch (error: Throwable) {
                // Any failure, including cancellation from checkpoint, removes the partial file
                // before rethrowing.
                file.delete()
                throw error
            } finally {
                // The raw key is zeroed in every case; only its Base64 copy in the descriptor
                // remains.
                key.fill(0)
            }
        }
    }
}
