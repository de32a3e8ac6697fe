/*
 * Renders one post from a list of JSON posts as a rounded card: an author row, the post text, an
 * optional image, the creation time and, unless the feed mode is "x", the post actions. The card
 * never moderates, deletes or previews anything itself. Instead it writes the post, or its image
 * URL, into the caller's MutableState holders, and the caller reacts to those values. feedMode is
 * read during composition, so changing it recomposes the card and shows or hides the moderation
 * button and actions.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str

import coil.compose.AsyncImage

import org.json.JSONObject

@Composable
internal fun LazyItemScope.FeedPostItem(
    items: List<JSONObject>,
    index: Int,
    model: AppModel,
    state: AppState,
    feedMode: MutableState<String>,
    moderating: MutableState<JSONObject?>,
    deleting: MutableState<JSONObject?>,
    preview: MutableState<String?>,
) {
    // index must be a valid position in items, or this lookup throws.
    val post = items[index]
    val author = post.map("author")
    val borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
    // The order matters. The first padding insets the card from the screen edges, clip before
    // background keeps the fill inside the rounded corners, and the last padding spaces the
    // content away from the border.
    val postModifier = Modifier
        .padding(horizontal = 20.dp)
        .clip(RoundedCornerShape(24.dp))
        .background(MaterialTheme.colorScheme.surfaceContainer)
        .border(0.5.dp, borderColor, RoundedCornerShape(24.dp))
        .padding(16.dp)
    Column(modifier = postModifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(author.str("avatar"))
            Spacer(Modifier.width(12.dp))
            Text(
                text = author.name(),
                fontWeight = FontWeight.Medium,
            )
            // A verificationType of "gold" tints the badge with a fixed color. Any other type uses
            // Accent.
            if (author.optBoolean("verified")) {
                Icon(
                    imageVector = Icons.Outlined.Verified,
                    contentDescription = "认证",
                    modifier = Modifier.padding(start = 5.dp).size(18.dp),
                    tint = if (author.str("verificationType") == "gold") Color(0xFFE0B351) else Accent,
                )
            }
            // The weighted spacer takes the leftover width, so the buttons sit at the row's end.
            Spacer(Modifier.weight(1f))
            val mode = feedMode.value
            // Moderators may act on posts they don't manage, except official and community content.
            if (mode != "x" && state.community.optBoolean("canModerate") && !post.optBoolean(
                    "viewerCanManage") && !post.optBoolean(
                    "official") && !post.optBoolean("communityContent")) {
                IconButton(onClick = { moderating.value = post }, content = DraravanAppLabels.moderatePostIcon)
            }
            if (post.optBoolean("viewerCanManage")) {
                // Setting deleting hands this post to the caller, which owns what happens next.
                IconButton(onClick = { deleting.value = post }, content = DraravanAppLabels.deleteOwnPostIcon)
            }
        }
        Text(
            text = post.str("content"),
            modifier = Modifier.padding(vertical = 14.dp),
        )
        val postImage = post.str("image")
        // A blank image string skips the image completely, so no empty image area is laid out.
        if (postImage.isNotBlank()) {
            AsyncImage(
                model = post.str("image"),
                contentDescription = "动态图片",
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { preview.value = post.str("image") },
            )
        }
        Text(
            text = post.str("createdAt"),
            color = MaterialTheme.colorScheme.outline,
            fontSize = 12.sp,
        )
        // This uses the same mode check as the moderation button, so in mode "x" the card shows no
        // actions.
        if (feedMode.value != "x") {
            PostActions(model, state, post)
        }
    }
}
