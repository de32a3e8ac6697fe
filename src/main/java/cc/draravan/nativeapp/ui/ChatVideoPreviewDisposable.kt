/*
 * Closes pixels when the enclosing DisposableEffect leaves composition or restarts.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ChatVideoPreviewDisposable(
    private val pixels: ChatPhotoBitmaps,
) : DisposableEffectResult {
    override fun dispose() = pixels.close()
}
