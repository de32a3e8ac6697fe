/*
 * Playback snapshot; aspectRatio stays 16:9 until a nonzero video size arrives.
 */
package cc.draravan.nativeapp.ui

data class MediaPlaybackState(
    val prepared: Boolean = false,
    val playing: Boolean = false,
    val failed: Boolean = false,
    val aspectRatio: Float = 16f / 9f,
)
