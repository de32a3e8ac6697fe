/*
 * Holds display text together with its styled spans, as returned by inline.
 */
package cc.draravan.nativeapp.domain

data class AIResponseInline(
    val text: String,
    val spans: List<AIResponseSpan>
)
