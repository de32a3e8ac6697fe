// Stand-in for the LiveKit Android SDK (io.livekit.android): the SDK and its native WebRTC cannot be
// had or loaded here. Only what the app calls; rooms meet in process (see room/Room.kt), no media flows.
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room

data class RoomOptions(val e2eeOptions: E2EEOptions?)

object LiveKit {
    // There is no native library to load.
    fun init(appContext: Context) = Unit

    fun create(appContext: Context, options: RoomOptions): Room = Room(appContext.applicationContext, options)
}
