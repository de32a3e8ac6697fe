package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Lets a DisposableEffect close the held bitmaps when the effect leaves composition or its keys
 * change.
 */
private class ChatPhotoBitmapsDisposable(
    private val pixels: ChatPhotoBitmaps,
) : DisposableEffectResult {
    override fun dispose() = pixels.close()
}
