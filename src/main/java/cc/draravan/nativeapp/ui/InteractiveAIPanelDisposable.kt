/*
 * Acts as the cleanup result for a Compose DisposableEffect. dispose() first stops the running
 * session through stop with the shared states, then detaches the lifecycle observer. It shuts the
 * TextToSpeech engine down last and clears the speaker state that held it.
 */
package cc.draravan.nativeapp.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import cc.draravan.nativeapp.AppModel

import kotlinx.coroutines.Job

internal class InteractiveAIPanelDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val tts: TextToSpeech,
    private val speech: InteractiveSpeech,
    private val camera: InteractiveCamera,
    private val model: AppModel,
    private val active: MutableState<Boolean>,
    private val job: MutableState<Job?>,
    private val speaker: MutableState<TextToSpeech?>,
    private val runOwner: MutableState<String?>,
    private val phase: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        stop(speech, camera, model, active, job, speaker, runOwner, phase)
        lifecycle.removeObserver(observer)
        // Runs after stop, so the engine is released only once teardown of the session has been
        // requested.
        tts.shutdown()
        speaker.value = null
    }
}
