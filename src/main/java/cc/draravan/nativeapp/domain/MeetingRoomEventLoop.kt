/*
 * Suspends while it hands each event of the room's event flow to a collector bound to the meeting.
 */
package cc.draravan.nativeapp.domain

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

internal class MeetingRoomEventLoop(
    private val next: Room,
    private val meeting: NativeMeeting,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        next.events.events.collect(MeetingRoomEventCollector(meeting, next, scope))
    }
}
