/*
 * Immutable value pairing a web-search prompt with its tier, version and account.
 */
package cc.draravan.nativeapp.ui

internal data class AIWebSearchDraft(
    val prompt: String,
    val tier: String,
    val version: String,
    val account: String
)
