/*
 * Passes every argument unchanged to readChatVideo and returns its MediaAttachment, so both names
 * behave the same way; groupId may be null.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.net.Uri
import cc.draravan.nativeapp.domain.MediaAttachment

internal suspend fun readChatMovie(
    context: Context,
    uri: Uri,
    draftAccount: String,
    uid: String,
    groupId: String?,
): MediaAttachment {
    return readChatVideo(
        context = context,
        uri = uri,
        draftAccount = draftAccount,
        uid = uid,
        groupId = groupId,
    )
}
