/*
 * Range of a [n] citation marker, end exclusive, with its resolved URL.
 */
package cc.draravan.nativeapp.domain

data class AIWebCitation(
    val start: Int,
    val end: Int,
    val url: String
)
