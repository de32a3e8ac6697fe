package cc.draravan.nativeapp.domain

// Coroutine body used while answering: hangs the call up.
internal class NativeCallAnswerLambda(
    private val call: NativeCall
) {
    /**
     * Suspends until hangup returns; any exception from hangup reaches the caller.
     */
    suspend operator fun invoke() {
        call.hangup()
    }
}
