/*
 * Runs one assistant session inside a coroutine scope. Each turn takes input (a camera JPEG plus
 * the question, or a speech transcript) and sends it to model.interactiveAIReply. It writes
 * progress into the shared phase, transcript and answer states, then hands the reply to speak.
 * Before every turn, InteractiveAIPolicy.mayCapture must accept the active flag, a RESUMED
 * lifecycle and an active audio session; otherwise check throws and the loop ends.
 */
package cc.draravan.nativeapp.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AudioSessionService
import cc.draravan.nativeapp.domain.InteractiveAIPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/**
 * Camera mode analyses six frames and then returns; any other mode keeps listening
 * and answering until the scope is cancelled.
 */
internal suspend fun CoroutineScope.interactiveAIBeginLoop(
    mode: String,
    camera: InteractiveCamera,
    lifecycle: Lifecycle,
    speech: InteractiveSpeech,
    model: AppModel,
    requestOwner: String,
    temporary: Boolean,
    active: MutableState<Boolean>,
    phase: MutableState<String>,
    question: MutableState<String>,
    transcript: MutableState<String>,
    answer: MutableState<String>,
    owner: String,
    speaker: MutableState<TextToSpeech?>,
    readyToSpeak: MutableState<Boolean>,
) {
        if (mode == "camera") {
            camera.start()
            // Gives the started camera 1.2 s before the first jpeg() call.
            delay(1_200)
            for (frameIndex in 0 until 6) {
                // A cancelled scope throws here, so no further frame is captured after
                // cancellation.
                ensureActive()
                // Re-evaluated on every frame because the user can leave the screen or end the
                // call during the 20 s wait; a refusal throws IllegalStateException carrying the
                // shown message.
                check(
                    InteractiveAIPolicy.mayCapture(
                        active.value,
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                        AudioSessionService.hasActiveSession(),
                    ),
                ) { "请回到协助页面或结束通话" }
                phase.value = "正在分析相机画面 ${frameIndex + 1}/6"
                val frame = camera.jpeg()
                // A blank or whitespace-only question falls back to the fixed default prompt, so
                // every frame still produces a request.
                val text = question.value.trim().ifBlank {
                    "请看当前相机画面，解释我面前的情况，并给出一个清楚的建议。"
                }
                transcript.value = text
                answer.value = model.interactiveAIReply(requestOwner, "vision", transcript.value, frame, temporary)
                phase.value = "正在回答"
                speak(owner, speaker, readyToSpeak, answer.value)
                phase.value = "等待下一幅画面"
                // The wait also follows the sixth frame, so a camera run lasts at least 6 × 20 s =
                // 120 s plus reply and speech time.
                delay(20_000)
            }
        } else {
            while (isActive) {
                check(
                    InteractiveAIPolicy.mayCapture(
                        active.value,
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                        AudioSessionService.hasActiveSession(),
                    ),
                ) { "请回到协助页面或结束通话" }
                phase.value = "正在听，请说话"
                transcript.value = speech.listen()
                // An empty transcript skips the model and retries after 0.7 s, leaving the
                // listening phase text unchanged.
                if (transcript.value.isBlank()) {
                    delay(700)
                    continue
                }
                phase.value = "正在思考"
                // Voice turns send only the transcript, with no frame.
                answer.value = model.interactiveAIReply(requestOwner, "voice", transcript.value, temporary = temporary)
                phase.value = "正在回答"
                speak(owner, speaker, readyToSpeak, answer.value)
                delay(400)
            }
        }
}
