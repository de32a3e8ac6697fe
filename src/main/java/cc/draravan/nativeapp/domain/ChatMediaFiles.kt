/*
 * Validates and decrypts chat media attachments that arrive as AES-GCM ciphertext files described
 * by JSON metadata. decrypt first calls verifyCiphertext, which reads the whole file once to check
 * its length and SHA-256. It then reads the file again, streaming the decrypted bytes into a new
 * temp file that it returns wrapped in a ChatMediaFileLease. Both passes call the caller's
 * checkpoint before each read, so a checkpoint that throws aborts the work, and decrypt then
 * deletes the partial plaintext. cleanPreviousProcess sweeps leftover temp files, keyed on the
 * process-wide cleaned set.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import javax.crypto.AEADBadTagException

object ChatMediaFiles {
    /**
     * Absolute paths already swept in this process, guarded by its own monitor so each directory
     * is walked at most once.
     */
    private val cleaned = mutableSetOf<String>()

    fun prepareDirectory(directory: File) {
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case; otherwise check throws IllegalStateException.
        check(directory.mkdirs() || directory.isDirectory)
    }

    fun cleanPreviousProcess(directory: File) {
        synchronized(cleaned) {
            // add returns false for a path seen before, so repeat calls skip the walk; the path is
            // recorded even when it is not yet a directory.
            if (cleaned.add(directory.absolutePath) && directory.isDirectory) {
                // Only files with these name prefixes and a .tmp or .bin extension are removed; a
                // failed delete is ignored.
                directory.walkTopDown()
                    .filter { file ->
                        file.isFile && (
                            ((file.name.startsWith("draravan-plain-") || file.name.startsWith("draravan-download-")) && file.extension == "tmp") ||
                                (file.name.startsWith("draravan-cipher-") && file.extension == "bin")
                            )
                    }
                    .forEach { file ->
                        file.delete()
                    }
            }
        }
    }

    fun verifyCiphertext(media: JSONObject, file: File, checkpoint: () -> Unit = {}) {
        require(media.optInt("version") == 2 && media.str("scope") in setOf("direct", "group"))
        val size = media.optLong("size", -1L)
        val mime = media.str("mime")
        // Ciphertext carries the 16-byte GCM tag after the payload.
        require(ChatMediaLimits.accepts(mime, size) && file.length() == size + 16)
        val expected = media.str("sha256")
        // Only 64 lowercase hex characters pass, so an uppercase digest is rejected here.
        require(Regex("[a-f0-9]{64}").matches(expected))
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Runs before every read, including the final read that returns end of stream.
                checkpoint()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        require(hex(digest.digest()) == media.str("sha256")) { "媒体完整性校验失败" }
    }

    fun decrypt(media: JSONObject, ciphertext: File, directory: File, checkpoint: () -> Unit = {}): ChatMediaFileLease {
        verifyCiphertext(media, ciphertext, checkpoint)
        val key = unb64(media.str("key"))
        val iv = unb64(media.str("iv"))
        // A 32-byte AES-256 key and a 12-byte IV are required, and this is checked before any temp
        // file exists.
        require(key.size == 32 && iv.size == 12)
        prepareDirectory(directory)
        val plaintext = File.createTempFile("draravan-plain-", ".tmp", directory)
        return try {
            val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
            // Associated data binds the ciphertext to the media id, type and size.
            val aad = "${media.str("id")}|${media.str("mime")}|${media.optLong("size")}".toByteArray(Charsets.UTF_8)
            // false selects decryption, and 128 is the tag length in bits, matching the 16 extra
            // bytes checked in verifyCiphertext.
            cipher.init(false, AEADParameters(KeyParameter(key), 128, iv, aad))
            var total = 0L
            ciphertext.inputStream().use { input ->
                plaintext.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // The extra room keeps processBytes within bounds when it releases bytes held
                    // back from an earlier chunk together with the current one.
                    val out = ByteArray(buffer.size + 32)
                    while (true) {
                        checkpoint()
                        val count = input.read(buffer)
                        if (count < 0) break
                        // In decrypt mode GCM withholds the trailing 16 bytes as a possible tag,
                        // so written can be smaller than count.
                        val written = cipher.processBytes(buffer, 0, count, out, 0)
                        if (written > 0) {
                            output.write(out, 0, written)
                            total += written.toLong()
                        }
                    }
                    // The tag is checked only here, after plaintext has already reached the file;
                    // a mismatch throws InvalidCipherTextException, and the catch then removes the
                    // file.
                    val final = cipher.doFinal(out, 0)
                    if (final > 0) {
                        output.write(out, 0, final)
                        total += final.toLong()
                    }
                }
            }
            // For a valid file this holds because the ciphertext length is size plus 16 and the
            // tag yields no output.
            require(total == media.optLong("size")) { "媒体长度校验失败" }
            checkpoint()
            ChatMediaFileLease(plaintext)
        } catch (error: Throwable) {
            plaintext.delete()
            // The Bouncy Castle tag failure is rethrown as the JDK's AEADBadTagException, and all
            // other errors pass through unchanged.
            throw when (error) {
                is InvalidCipherTextException -> AEADBadTagException("媒体认证失败")
                else -> error
            }
        } finally {
            // The key bytes are zeroed on both success and failure.
            key.fill(0)
        }
    }
}
