/*
 * Immutable display state of one participant. By default it is a non-local audience member with
 * the microphone off.
 */
package cc.draravan.nativeapp.domain

data class ParticipantTile(
    val id: String,
    val name: String,
    val speaking: Boolean,
    val avatar: String = "",
    val role: String = "audience",
    val isLocal: Boolean = false,
    val microphoneEnabled: Boolean = false,
)
