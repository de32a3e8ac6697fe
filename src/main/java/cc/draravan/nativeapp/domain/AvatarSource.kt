package cc.draravan.nativeapp.domain

import java.security.MessageDigest
import java.util.Base64

/** Avatar payload: either an https URL or decoded image bytes, keyed for caching. */
data class AvatarSource(
    val data: Any,
    val cacheKey: String
) {
    companion object {
        /**
         * This bounds the length of the source string, not the size of the decoded image.
         */
        private const val MAX_ENCODED_BYTES = 8 * 1024 * 1024

        /**
         * Accepts an https URL or a base64 data:image URI; the cache key is the
         * SHA-256 hex digest of the source string.
         */
        fun decode(source: String): AvatarSource? {
            if (source.isBlank() || source.length > MAX_ENCODED_BYTES) return null
            // The data is either the URL String or a ByteArray.
            val data: Any = when {
                // Only https URLs are accepted; http and other schemes fall to null.
                source.startsWith("https://") -> source
                source.startsWith("data:image/") -> {
                    val separator = source.indexOf(',')
                    if (separator < 0) return null
                    val metadata = source.substring(0, separator)
                    // Data URIs that are not base64 are rejected.
                    if (!metadata.endsWith(";base64")) return null
                    try {
                        // Whitespace is stripped because the basic decoder rejects it, and an
                        // empty payload counts as invalid.
                        Base64.getDecoder().decode(source.substring(separator + 1)
                            .filterNot(Char::isWhitespace))
                            .takeIf(ByteArray::isNotEmpty) ?: return null
                    } catch (e: IllegalArgumentException) {
                        return null
                    }
                }
                else -> return null
            }
            // The key hashes the whole source string, so identical bytes written with different
            // whitespace get different keys.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(source.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
            return AvatarSource(data = data, cacheKey = digest)
        }
    }
}
