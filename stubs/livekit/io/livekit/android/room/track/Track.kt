// Stand-in for the LiveKit Android SDK's tracks: no media flows, so no participant of a stand-in
// room ever has a video track publication.
package io.livekit.android.room.track

import livekit.org.webrtc.SurfaceViewRenderer

enum class DataPublishReliability { RELIABLE }

open class Track internal constructor() {
    enum class Source { SCREEN_SHARE }
}

class TrackPublication internal constructor(val source: Track.Source, val muted: Boolean, val subscribed: Boolean)

class RemoteVideoTrack internal constructor() : Track() {
    private val renderers = mutableSetOf<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) {
        renderers += renderer
    }

    fun removeRenderer(renderer: SurfaceViewRenderer) {
        renderers -= renderer
    }
}
