/*
 * Packages sendAccessibleVoice as a no-argument () -> Boolean callback. Every argument it needs is
 * fixed at construction, from the recorder and shared flags to the model, account, conversation
 * generation, ids, coroutine scope and error state. A callback built earlier therefore keeps those
 * earlier values.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import cc.draravan.nativeapp.AppModel

import kotlinx.coroutines.CoroutineScope

internal class SendAccessibleVoice(private val recorder: VoiceCapture, private val holdRecording: MutableState<Boolean>, private val accessibleRecording: MutableState<Boolean>, private val cancelHold: MutableState<Boolean>, private val model: AppModel, private val draftAccount: String, private val conversationGeneration: Long, private val scope: CoroutineScope, private val haptic: HapticFeedback, private val uid: String, private val groupId: String, private val draftConversation: String, private val error: MutableState<String?>) : () -> Boolean {
    override fun invoke(): Boolean = sendAccessibleVoice(recorder, holdRecording, accessibleRecording, cancelHold, model, draftAccount, conversationGeneration, scope, haptic, uid, groupId, draftConversation, error)
}
