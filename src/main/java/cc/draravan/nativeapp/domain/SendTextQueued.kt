package cc.draravan.nativeapp.domain

import kotlinx.coroutines.CoroutineScope

/**
 * The CoroutineScope receiver is ignored; the block only runs queued.
 */
private fun sendTextQueued(queued: () -> Unit): suspend CoroutineScope.() -> Unit = {
    queued()
}
