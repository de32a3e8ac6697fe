/*
 * Lets Android media APIs read an in-memory byte array by position through MediaDataSource.
 */
package cc.draravan.nativeapp.ui

import android.media.MediaDataSource
import kotlin.math.min

class ByteMedia(private val bytes: ByteArray) : MediaDataSource() {
    override fun getSize(): Long = bytes.size.toLong()

    override fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        size: Int,
    ): Int {
        if (position < 0 || position >= bytes.size) return -1
        // Reads past the end return -1; a 4-byte read at position 8 of 10 bytes copies 2.
        val available = min(size, bytes.size - position.toInt())
        bytes.copyInto(buffer, offset, position.toInt(), position.toInt() + available)
        return available
    }

    override fun close() = Unit
}
