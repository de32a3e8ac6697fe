// Stand-in for WebRTC's video renderer view as the LiveKit Android SDK ships it: a plain View; no
// video flows, so nothing is drawn.
package livekit.org.webrtc

import android.content.Context
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context) {
    fun release() = Unit
}
