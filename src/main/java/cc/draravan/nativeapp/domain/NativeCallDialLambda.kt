package cc.draravan.nativeapp.domain

// Coroutine body used while dialing: hangs the call up.
internal class NativeCallDialLambda(
    private val call: NativeCall
) {
    /**
     * Delegates wholly to hangup, so its suspension and failures propagate unchanged.
     */
    suspend operator fun invoke() {
        call.hangup()
    }
}
