/*
 * Wraps media bytes. size and close use the staged media when one is set.
 */
package cc.draravan.nativeapp.domain

class MediaAttachment(
    val bytes: ByteArray,
    val mime: String,
    val duration: Long = 0L,
    val staged: StagedChatMedia? = null
) {
    val size: Long get() = staged?.size ?: bytes.size.toLong()

    fun close() {
        staged?.close()
    }
}
