/*
 * Refreshes community data at once, then every 30 seconds until the calling coroutine is
 * cancelled.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel
import kotlinx.coroutines.delay

internal suspend fun communitySync(model: AppModel) {
    model.refreshCommunity()
    while (true) {
        delay(30_000)
        model.refreshCommunity()
    }
}
