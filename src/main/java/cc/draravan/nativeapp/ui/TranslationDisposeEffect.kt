/*
 * Compose dispose result that closes the given translation controller when its effect leaves
 * composition.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import cc.draravan.nativeapp.domain.ChatTranslationController

internal class TranslationDisposeEffect(
    private val translation: ChatTranslationController,
) : DisposableEffectResult {
    override fun dispose() {
        translation.close()
    }
}
