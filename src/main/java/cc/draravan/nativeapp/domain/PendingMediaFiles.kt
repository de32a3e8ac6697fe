/*
 * Keeps encrypted media waiting to be sent in a per-account directory, as one upload-<id>.bin file
 * per media object. persist copies bytes or a source file into a temporary file, syncs it, checks
 * it with ChatMediaFiles, renames it into place and checks it again. open re-checks a file before
 * use, remove deletes one file, and retain deletes every file that is no longer referenced. All
 * public methods lock one monitor that every instance for the same directory shares.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PendingMediaFiles(root: File, accountId: String, private val maxBytes: Long = 256L shl 20) {
    /**
     * The directory name comes from sha256 of the UTF-8 account id, rendered with hex; a blank id
     * fails require.
     */
    private val directory = File(root.canonicalFile, require(accountId.isNotBlank()).let {
        sha256(accountId.toByteArray(Charsets.UTF_8)).hex()
    })
    private val monitor = monitors.computeIfAbsent(directory.absolutePath) { Any() }

    private fun file(media: JSONObject): File {
        // Only 36 lowercase hex digits or hyphens pass, so an id cannot carry path separators.
        val id = media.str("id"); require(Regex("[a-f0-9-]{36}").matches(id)); return File(directory, "upload-$id.bin")
    }

    private fun syncDirectory() {
        FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
    }

    fun persist(
        media: JSONObject,
        bytes: ByteArray? = null,
        source: File? = null,
        checkpoint: () -> Unit = {},
    ): File = synchronized(monitor) {
        // Exactly one of bytes and source must be given.
        require((bytes == null) != (source == null))
        check(directory.mkdirs() || directory.isDirectory)
        // Fails when the directory resolves somewhere else, such as through a symbolic link.
        check(directory.canonicalFile == directory.absoluteFile) { "待发送媒体目录无效" }
        val target = file(media)
        if (!target.isFile) {
            val pending = buildList { directory.listFiles().orEmpty().forEach { if (it.isFile && it.name.startsWith("upload-") && it.extension == "bin") add(it) } }
            // Caps the uploads already stored: with seven files totalling 190 MiB, a 60 MiB media
            // still fits under the 256 MiB default, but once eight files exist nothing more is
            // accepted.
            check(pending.size < 8 && pending.sumOf(File::length) + media.optLong("size") + 16 <= maxBytes) { "待发送附件较多，请先重试或清理未完成的媒体消息" }
            val temporary = File.createTempFile("pending-", ".tmp", directory)
            try {
                temporary.outputStream().use { output ->
                    (source?.inputStream() ?: ByteArrayInputStream(bytes!!)).use { input ->
                        val buffer = ByteArray(65_536); var copied = 0L
                        while (true) {
                            checkpoint(); val read = input.read(buffer); if (read < 0) break
                            // Stops copying once more than the declared size plus 16 bytes have
                            // arrived.
                            copied += read; check(copied <= media.optLong("size") + 16) { "待发送媒体长度变化" }
                            output.write(buffer, 0, read)
                        }
                    }
                    // Syncing before the rename keeps a crash from leaving a renamed file whose
                    // data was never written.
                    output.fd.sync()
                }
                ChatMediaFiles.verifyCiphertext(media, temporary, checkpoint)
                check(temporary.renameTo(target)) { "无法安全保存待发送附件" }
                syncDirectory()
                ChatMediaFiles.verifyCiphertext(media, target, checkpoint)
            } catch (error: Throwable) {
                // Any failure, including the check after the rename, removes the target.
                target.delete(); throw error
            } finally {
                temporary.delete()
            }
        } else {
            ChatMediaFiles.verifyCiphertext(media, target, checkpoint)
        }
        target
    }

    fun open(media: JSONObject, checkpoint: () -> Unit = {}): File = synchronized(monitor) {
        file(media).also {
            check(it.isFile && it.canonicalFile == it.absoluteFile) { "待发送附件已不可用，请重新选择" }
            ChatMediaFiles.verifyCiphertext(media, it, checkpoint)
        }
    }

    fun remove(media: JSONObject) = synchronized(monitor) {
        val target = file(media)
        if (target.exists()) {
            check(target.delete()) { "待发送密文清理失败" }
            syncDirectory()
        }
    }

    fun retain(referencedIds: Set<String>) = synchronized(monitor) {
        if (directory.isDirectory) {
            // Deletes leftover temporary files and uploads whose id is not in referencedIds; a
            // failed delete stops the sweep.
            directory.listFiles().orEmpty().filter { file ->
                file.isFile && (file.name.startsWith("pending-") && file.extension == "tmp" ||
                    file.name.startsWith("upload-") && file.extension == "bin" && file.name.removePrefix("upload-").removeSuffix(".bin") !in referencedIds)
            }.forEach { check(it.delete()) { "待发送媒体清理失败" } }
            syncDirectory()
        }
    }

    private companion object { val monitors = ConcurrentHashMap<String, Any>() }
}
