/*
 * Collects the meeting's state through MeetingStateCollector, tagged with generation; it returns
 * Nothing, so it runs until cancelled.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.NativeMeeting

internal class MediaUpdatesCollector(
    private val next: NativeMeeting,
    private val model: AppModel,
    private val generation: Long,
) {
    suspend operator fun invoke(): Nothing = next.state.collect(MeetingStateCollector(model, next, generation))
}
