/*
 * Closes the held chat media file lease when the owning Compose effect is disposed.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import cc.draravan.nativeapp.domain.ChatMediaFileLease

internal class VideoFileLeaseDisposeEffect(
    private val lease: ChatMediaFileLease,
) : DisposableEffectResult {
    override fun dispose() {
        lease.close()
    }
}
