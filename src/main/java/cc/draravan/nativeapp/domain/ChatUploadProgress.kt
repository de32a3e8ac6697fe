package cc.draravan.nativeapp.domain

/**
 * One step of a media send: the phase shown to the user and the bytes sent so far; a total of 0
 * means the size is not known yet.
 */
data class ChatUploadProgress(
    val phase: String = "正在加密",
    val sent: Long = 0,
    val total: Long = 0,
) {
    val fraction: Float? get() = if (total > 0) (sent.toFloat() / total).coerceIn(0f, 1f) else null
}
