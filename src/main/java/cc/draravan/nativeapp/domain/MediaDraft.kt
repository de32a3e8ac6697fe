/*
 * Immutable snapshot of one draft: pending attachment, loading flag and error message.
 */
package cc.draravan.nativeapp.domain

data class MediaDraft(
    val attachment: MediaAttachment? = null,
    val loading: Boolean = false,
    val error: String = "",
)
