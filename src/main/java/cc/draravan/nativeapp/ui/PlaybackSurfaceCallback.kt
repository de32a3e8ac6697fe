/*
 * Attaches a MediaPlayback to the surface holder when the surface is created and detaches it by
 * passing null when the surface is destroyed. Size and format changes are ignored.
 */
package cc.draravan.nativeapp.ui

import android.view.SurfaceHolder

internal class PlaybackSurfaceCallback(
    private val player: MediaPlayback,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        player.display(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player.display(null)
    }
}
