/*
 * Wraps one MediaPlayer that is prepared once, from bytes or from a leased file. It starts only
 * when it is prepared, in the foreground, wanted, and, if needsSurface is set, given a surface.
 * Player callbacks and public calls report changes through update(), which stores the new
 * MediaPlaybackState and passes it to changed. After release() most calls return early, and the
 * player is never reused.
 */
package cc.draravan.nativeapp.ui

import android.media.MediaPlayer
import android.view.SurfaceHolder
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import java.io.File

class MediaPlayback(
    private val needsSurface: Boolean = false,
    private val changed: (MediaPlaybackState) -> Unit = {},
) {
    private val player = MediaPlayer()
    private var foreground = false
    private var surface = false
    // Never reset, so only the first prepare reaches the player and later calls are ignored.
    private var preparing = false
    private var released = false
    // Starts true, so playback begins as soon as every start condition holds; pause, completion
    // and failure clear it.
    private var wantsPlayback = true
    private var fileReleaseListener: (() -> Unit)? = null
    var state = MediaPlaybackState()
        private set

    private fun update(next: MediaPlaybackState) {
        state = next
        changed(next)
    }

    fun prepare(bytes: ByteArray) = prepareSource { player.setDataSource(ByteMedia(bytes)) }

    fun prepareFile(lease: ChatMediaFileLease) {
        fileReleaseListener?.invoke()
        // Invokes the hook from any earlier lease, then hands release() to this lease's
        // beforeClose.
        fileReleaseListener = lease.beforeClose { release() }
        if (!lease.isClosed) prepareFile(lease.file)
    }

    private fun prepareFile(file: File) = prepareSource {
        file.inputStream().use { stream -> player.setDataSource(stream.fd) }
    }

    private fun prepareSource(source: () -> Unit) {
        if (released || preparing) return
        preparing = true
        try {
            source()
            player.setOnPreparedListener {
                if (!released) {
                    update(state.copy(prepared = true))
                    startIfReady()
                }
            }
            // For example, 1920x1080 gives about 1.78; zero sizes leave the previous ratio in
            // place.
            player.setOnVideoSizeChangedListener { _, width, height ->
                if (!released && width > 0 && height > 0) update(state.copy(aspectRatio = width.toFloat() / height))
            }
            player.setOnCompletionListener {
                if (!released) {
                    wantsPlayback = false
                    update(state.copy(playing = false))
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                fail()
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            fail()
        }
    }

    fun foreground(active: Boolean) {
        if (released) return
        foreground = active
        // Going to the background clears wantsPlayback through pause(), so coming back does not
        // resume playback unless toggle() asked for it again.
        if (!active) pause() else startIfReady()
    }

    fun display(holder: SurfaceHolder?) {
        if (released) return
        // Detaching the surface pauses and clears wantsPlayback, so a new surface alone does not
        // restart playback.
        if (holder == null) pause()
        surface = holder != null
        try {
            player.setDisplay(holder)
        } catch (_: Exception) {
            fail()
        }
        startIfReady()
    }

    fun toggle() {
        if (released || state.failed || !state.prepared) return
        if (state.playing) pause() else {
            wantsPlayback = true
            startIfReady()
        }
    }

    private fun startIfReady() {
        if (
            released || state.failed || !state.prepared || !foreground || !wantsPlayback || needsSurface && !surface
        ) return
        try {
            player.start()
            update(state.copy(playing = true))
        } catch (_: Exception) {
            fail()
        }
    }

    fun pause() {
        if (released) return
        wantsPlayback = false
        if (state.playing) {
            try {
                player.pause()
            } catch (_: Exception) {
                fail()
                return
            }
            update(state.copy(playing = false))
        }
    }

    private fun fail() {
        if (released) return
        wantsPlayback = false
        update(state.copy(playing = false, failed = true))
    }

    fun release() {
        if (released) return
        released = true
        fileReleaseListener?.invoke()
        fileReleaseListener = null
        player.release()
        // The prepared and failed flags are kept; only playing is cleared.
        update(state.copy(playing = false))
    }
}
