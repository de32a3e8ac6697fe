/*
 * Adapts cancelAccessibleVoice into a no-argument () -> Boolean callback. The recorder, haptic
 * handle and three shared recording flags are fixed at construction, and each call returns
 * whatever that function returns.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal class CancelAccessibleVoice(private val recorder: VoiceCapture, private val haptic: HapticFeedback, private val holdRecording: MutableState<Boolean>, private val accessibleRecording: MutableState<Boolean>, private val cancelHold: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean = cancelAccessibleVoice(recorder, haptic, holdRecording, accessibleRecording, cancelHold)
}
