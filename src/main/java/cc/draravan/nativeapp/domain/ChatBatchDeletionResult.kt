/*
 * Pairs the keys that succeeded with failure texts per key.
 */
package cc.draravan.nativeapp.domain

internal data class ChatBatchDeletionResult(
    val succeededKeys: Set<String>,
    val failures: Map<String, String>,
) {
    /**
     * A result counts as complete whenever failures is empty.
     */
    val complete: Boolean get() = failures.isEmpty()
}
