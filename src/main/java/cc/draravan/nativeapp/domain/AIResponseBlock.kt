/*
 * One response block, defined by its kind with optional text, marker, table rows and language.
 */
package cc.draravan.nativeapp.domain

data class AIResponseBlock(
    val kind: String,
    val text: String = "",
    val marker: String = "",
    val rows: List<List<String>> = emptyList(),
    val language: String = "",
)
