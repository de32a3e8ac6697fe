/*
 * Wraps startAccessibleVoice as a () -> Boolean callback. Its canSend, busy and audioBlocked
 * booleans are copied at construction, so the instance must be rebuilt for the call to see newer
 * values.
 */
package cc.draravan.nativeapp.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class StartAccessibleVoice(private val canSend: Boolean, private val busy: Boolean, private val audioBlocked: Boolean, private val recorder: VoiceCapture, private val holdRecording: MutableState<Boolean>, private val accessibleRecording: MutableState<Boolean>, private val cancelHold: MutableState<Boolean>, private val microphone: ManagedActivityResultLauncher<String, Boolean>, private val error: MutableState<String?>) : () -> Boolean {
    override fun invoke(): Boolean = startAccessibleVoice(canSend, busy, audioBlocked, recorder, holdRecording, accessibleRecording, cancelHold, microphone, error)
}
