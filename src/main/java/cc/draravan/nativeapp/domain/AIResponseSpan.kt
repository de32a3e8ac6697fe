/*
 * One styled range of text, end exclusive, with an optional link target.
 */
package cc.draravan.nativeapp.domain

data class AIResponseSpan(
    val start: Int,
    val end: Int,
    val kind: String,
    val url: String? = null
)
