/*
 * Copies each emitted meeting state into the app state, but only while this meeting and generation
 * are still current.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.MeetingState
import cc.draravan.nativeapp.domain.NativeMeeting
import kotlinx.coroutines.flow.FlowCollector

internal class MeetingStateCollector(
    private val model: AppModel,
    private val next: NativeMeeting,
    private val generation: Long,
) : FlowCollector<MeetingState> {
    override suspend fun emit(value: MeetingState) {
        // The identity and epoch checks drop late emissions from a replaced meeting or an older
        // generation.
        if (model.meeting === next && model.epoch == generation) model.state.value =
            model.state.value.copy(meeting = value)
    }
}
