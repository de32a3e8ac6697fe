/*
 * Stores fixed icons and text as composable lambda values, so they can be passed straight into
 * composable slots instead of written inline each time; the icons carry Chinese accessibility
 * descriptions and the labels show Chinese text.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the profile screen
object ProfileScreenLabels {
    /**
     * The contentDescription is what screen readers announce for this icon.
     */
    internal val changeCoverIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = "更换封面")
    }

    internal val editProfileIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Edit, contentDescription = "编辑个人资料")
    }

    /**
     * The RowScope receiver matches row-based content slots such as a Material3 Button's content,
     * so this lambda fits there without wrapping.
     */
    internal val pickFromGalleryLabel: @Composable (RowScope.() -> Unit) = {
        Text("从相册选择")
    }

    internal val shareFriendLinkLabel: @Composable (RowScope.() -> Unit) = {
        Text("分享好友链接")
    }

    internal val copyFriendLinkLabel: @Composable (RowScope.() -> Unit) = {
        Text("复制好友链接")
    }
}
