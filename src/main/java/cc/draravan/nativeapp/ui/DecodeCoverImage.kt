/*
 * Passes the photo string to AvatarSource.decode, suspending until its nullable result arrives.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.domain.AvatarSource

internal suspend fun decodeCoverImage(photo: String): AvatarSource? = AvatarSource.decode(photo)
