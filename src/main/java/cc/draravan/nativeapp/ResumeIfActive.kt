/*
 * A callback that resumes the continuation with its Result only while it is active, dropping any
 * result that arrives after cancellation or an earlier resume.
 */
package cc.draravan.nativeapp

import kotlinx.coroutines.CancellableContinuation

internal class ResumeIfActive(
    private val continuation: CancellableContinuation<String>,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (continuation.isActive) continuation.resumeWith(result)
    }
}
