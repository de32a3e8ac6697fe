/*
 * When its effect leaves composition, stops observing the owner's lifecycle first and then
 * releases the player, so no lifecycle callback reaches the observer after the release.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VideoPlayerDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: MediaPlayback,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        player.release()
    }
}
