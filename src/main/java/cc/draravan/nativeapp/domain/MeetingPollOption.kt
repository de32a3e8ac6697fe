/*
 * Holds one poll option as an id and its display label.
 */
package cc.draravan.nativeapp.domain

data class MeetingPollOption(val id: String, val label: String)
