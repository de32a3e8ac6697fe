package cc.draravan.nativeapp

import kotlinx.coroutines.flow.MutableStateFlow

// Incrementing counter so every check request emits a new value.
internal object AppUpdateRequests {
    /**
     * StateFlow drops values equal to the current one, so each request must change the number.
     */
    val sequence = MutableStateFlow(0L)

    fun check() {
        sequence.value += 1
    }
}
