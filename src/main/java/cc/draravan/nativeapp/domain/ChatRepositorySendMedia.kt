package cc.draravan.nativeapp.domain

/**
 * Calls the callback directly in the current coroutine context.
 */
internal suspend fun sendMediaQueued(queued: () -> Unit) {
    queued()
}
