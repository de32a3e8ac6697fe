/*
 * Adapts ChatPhotoBitmaps to a Compose DisposableEffect result, so disposing the effect closes it.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ChatPhotoBitmapsDisposable(
    private val pixels: ChatPhotoBitmaps,
) : DisposableEffectResult {
    override fun dispose() = pixels.close()
}
