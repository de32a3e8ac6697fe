/*
 * Forwards to AvatarSource.decode unchanged, exposing it within the UI package.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.domain.AvatarSource

internal fun decodeAvatarSource(value: String): AvatarSource? = AvatarSource.decode(value)
