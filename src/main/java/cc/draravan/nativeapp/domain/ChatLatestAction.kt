/*
 * Three values, one per way of handling the latest chat messages.
 */
package cc.draravan.nativeapp.domain

enum class ChatLatestAction {
    KEEP_POSITION,
    FOLLOW_LATEST,
    SHOW_NEW_MESSAGE,
}
