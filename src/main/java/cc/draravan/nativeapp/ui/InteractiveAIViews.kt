package cc.draravan.nativeapp.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import cc.draravan.nativeapp.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Polls for up to 20 * 50 ms until the lifecycle is resumed, then starts the session once.
private suspend fun awaitResumedThenBegin(
    occupied: Boolean,
    lifecycle: Lifecycle,
    model: AppModel,
    account: String,
    owner: String,
    scope: CoroutineScope,
    authorized: MutableState<Boolean>,
    active: MutableState<Boolean>,
    job: MutableState<Job?>,
    error: MutableState<String?>,
    runOwner: MutableState<String>,
    speech: InteractiveSpeech,
    camera: InteractiveCamera,
    mode: String,
    temporary: Boolean,
    phase: MutableState<String>,
    question: MutableState<String?>,
    transcript: MutableState<String?>,
    answer: MutableState<String?>,
    speaker: MutableState<TextToSpeech?>,
    readyToSpeak: MutableState<Boolean>
) {
    // The first check runs at once, so an already resumed lifecycle starts with no wait. If
    // RESUMED is never reached, this returns after about 1000 ms without calling begin or setting
    // error.
    repeat(20) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            begin(
                occupied, lifecycle, model, account, owner, scope, authorized, active, job,
                error, runOwner, speech, camera, mode, temporary, phase, question, transcript,
                answer, speaker, readyToSpeak
            )
            // Returning here ensures begin runs at most once per call.
            return
        }
        // delay is cancellable, so cancelling the calling coroutine ends the polling here.
        delay(50)
    }
}
