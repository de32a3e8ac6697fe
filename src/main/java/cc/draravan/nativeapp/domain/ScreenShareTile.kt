/*
 * Pairs a remote LiveKit video track with its participant's display name.
 */
package cc.draravan.nativeapp.domain

import io.livekit.android.room.track.RemoteVideoTrack

data class ScreenShareTile(val track: RemoteVideoTrack, val participantName: String)
