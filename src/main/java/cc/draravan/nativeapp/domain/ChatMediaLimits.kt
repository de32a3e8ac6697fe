/*
 * Caps plaintext media sizes: 8 MiB in general, or 99,999,984 for video, which plus the 16-byte
 * tag gives 100,000,000.
 */
package cc.draravan.nativeapp.domain

object ChatMediaLimits {
    const val otherBytes = 8 * 1024 * 1024
    const val videoBytes = 99_999_984
    const val ciphertextBytes = 100_000_000
    val videoTypes = setOf("video/mp4", "video/quicktime", "video/webm")

    fun accepts(mime: String, size: Long): Boolean =
        size > 0 && size <= if (mime in videoTypes) videoBytes else otherBytes
}
