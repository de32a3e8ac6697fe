/*
 * Makes the same profileImage call as the profile editor loader; SetupAvatarPickerAction runs it
 * on the IO dispatcher.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.net.Uri

internal class SetupAvatarImageLoader(
    private val context: Context,
    private val uri: Uri,
) {
    fun load(): String = profileImage(context, uri, false)
}
