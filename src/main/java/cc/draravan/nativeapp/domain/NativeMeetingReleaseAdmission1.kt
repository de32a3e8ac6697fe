package cc.draravan.nativeapp.domain

import kotlinx.coroutines.CoroutineScope

internal class NativeMeetingReleaseAdmission1(
    private val grant: MeetingAdmission,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Releases the admission this instance was created with.
        grant.release()
    }
}
