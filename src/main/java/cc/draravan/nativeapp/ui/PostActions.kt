/*
 * Draws the action row under a post, with like and repost toggles, a comment counter that loads
 * the post detail and opens a comment dialog, and, for posts the viewer cannot manage, an overflow
 * menu that leads to report and block dialogs. Remembered booleans decide which dialog is showing.
 * Each dialog calls an AppModel extension and, except for the comment dialog, closes itself from
 * that call's completion callback. Most action buttons are disabled while state.loading is true.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.blockPostAuthor
import cc.draravan.nativeapp.commentPost
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.SocialBlockPolicy
import cc.draravan.nativeapp.postDetail
import cc.draravan.nativeapp.reactPost
import cc.draravan.nativeapp.reportPost
import org.json.JSONObject

internal val moreActionsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.MoreHoriz,
        contentDescription = "动态操作",
        modifier = Modifier.size(20.dp),
    )
}

internal val reportPostText: @Composable () -> Unit = {
    Text("举报动态")
}

internal val blockAuthorText: @Composable () -> Unit = {
    Text("屏蔽作者")
}

/**
 * The RowScope receiver gives this lambda the same type as a TextButton content slot, so it can be
 * passed there as it is.
 */
internal val blockAuthorButtonText: @Composable RowScope.() -> Unit = { Text("屏蔽作者") }

internal val postCancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val blockAuthorQuestionText: @Composable () -> Unit = {
    Text("屏蔽这位作者？")
}

internal val blockAuthorDescriptionText: @Composable () -> Unit = {
    Text("屏蔽后不再显示此账号的动态和评论。可在“我的 → 黑名单”中解除。")
}

internal val sendCommentButtonText: @Composable RowScope.() -> Unit = { Text("发送评论") }

internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }

internal val commentText: @Composable () -> Unit = {
    Text("评论")
}

internal val writeCommentText: @Composable () -> Unit = {
    Text("写评论")
}

internal val submitReportButtonText: @Composable RowScope.() -> Unit = { Text("提交举报") }

internal val cancelReportButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val reportPostMenuText: @Composable () -> Unit = {
    Text("举报动态")
}

@Composable
fun PostActions(model: AppModel, state: AppState, post: JSONObject) {
    // Each PostActions call remembers its own flags, so every post keeps separate dialog state
    // across recompositions, and destructuring yields the value and its setter.
    val (showComments, setShowComments) = remember { mutableStateOf(false) }
    val (showReport, setShowReport) = remember { mutableStateOf(false) }
    val (showMenu, setShowMenu) = remember { mutableStateOf(false) }
    val (showBlockConfirm, setShowBlockConfirm) = remember { mutableStateOf(false) }
    // A viewer with no account gives an empty uid, and that value is what targetUID receives.
    val viewerUID = state.account?.str("uid") ?: ""
    // A null target hides both the block menu item and the block dialog.
    val blockTarget = SocialBlockPolicy.targetUID(post, viewerUID)
    // The reason is never reset, so reopening the report dialog keeps the last choice; it starts
    // at "spam", the first radio option.
    var reportReason by remember { mutableStateOf("spam") }
    // This local shadows the top-level commentText value for the rest of the function.
    var commentText by remember { mutableStateOf("") }
    // optBoolean and optInt fall back to false and 0 when counts lack a key.
    val counts = post.map("counts")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The negated flag is sent, so a liked post (liked = true) sends false and removes the
        // like. The icon and count change only when a new post object arrives, because this post
        // is never changed here.
        TextButton(onClick = { model.reactPost(post.str("id"), "like", !counts.optBoolean("liked")) }, enabled = !state.loading) {
            Icon(if (counts.optBoolean("liked")) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, "点赞", Modifier.size(18.dp))
            Text(" ${counts.optInt("likes")}")
        }
        // The detail request starts before the dialog opens, and the dialog shows loading text
        // until a matching state.postDetail arrives.
        TextButton(onClick = { model.postDetail(post.str("id")); setShowComments(true) }, enabled = !state.loading) {
            Icon(Icons.Outlined.ChatBubbleOutline, "查看评论", Modifier.size(18.dp))
            Text(" ${counts.optInt("comments")}")
        }
        TextButton(onClick = { model.reactPost(post.str("id"), "repost", !counts.optBoolean("reposted")) }, enabled = !state.loading) {
            Icon(Icons.Outlined.Repeat, "转发", Modifier.size(18.dp))
            Text(" ${counts.optInt("reposts")}")
        }
        // The overflow menu appears only for posts whose viewerCanManage is false or absent.
        if (!post.optBoolean("viewerCanManage")) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { setShowMenu(true) }) { Icon(Icons.Outlined.MoreHoriz, "更多") }
                DropdownMenu(expanded = showMenu, onDismissRequest = { setShowMenu(false) }) {
                    DropdownMenuItem(text = { Text("举报") }, onClick = {
                        setShowMenu(false); setShowReport(true)
                    })
                    if (blockTarget != null) {
                        DropdownMenuItem(text = { Text("拉黑") }, onClick = {
                            setShowMenu(false); setShowBlockConfirm(true)
                        })
                    }
                }
            }
        }
    }
    // blockTarget is checked again because a recomposition with a new post or account could turn
    // it null while the flag is still set.
    if (showBlockConfirm && blockTarget != null) {
        AlertDialog(
            onDismissRequest = { if (!state.loading) setShowBlockConfirm(false) },
            confirmButton = {
                TextButton(enabled = !state.loading, onClick = {
                    model.blockPostAuthor(post) { setShowBlockConfirm(false) }
                }) { Text("确认") }
            },
            dismissButton = {
                TextButton(enabled = !state.loading, onClick = { setShowBlockConfirm(false) }) { Text("取消") }
            },
            title = { Text("拉黑用户") },
            text = { Text("拉黑后，对方将不能关注你、向你发送消息、邀请你进群或继续解析你的邀请链接；双方互相从关注、粉丝和好友中移除。") }
        )
    }
    if (showComments) {
        AlertDialog(onDismissRequest = { setShowComments(false) }, confirmButton = {
            TextButton(enabled = !state.loading && commentText.trim().length in 1..500, onClick = {
                model.commentPost(post.str("id"), commentText) { commentText = "" }
            }) { Text("发布") }
        }, dismissButton = { TextButton(onClick = { setShowComments(false) }) { Text("关闭") } }, title = { Text("评论") }, text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Only use the loaded detail when it belongs to this post.
                val detail = state.postDetail?.takeIf { it.map("post").str("id") == post.str("id") }
                // With no matching detail, the loading flag separates "loading" text from a
                // failure message.
                if (detail == null) Text(if (state.loading) "正在加载…" else "评论加载失败，请重试")
                else {
                    // An empty list shows the placeholder, and the loop below then draws nothing.
                    if (detail.list("comments").isEmpty()) Text("还没有评论")
                    detail.list("comments").forEach { comment ->
                        Column {
                            Text(comment.map("author").name(), style = MaterialTheme.typography.labelMedium)
                            Text(comment.str("content"))
                        }
                    }
                }
                // The input sits inside the scrolling column after the comments, so with many
                // comments it scrolls out of view within the 420 dp limit.
                DraravanField(commentText, { commentText = it }, label = { Text("评论内容") }, minLines = 2)
            }
        })
    }
    if (showReport) {
        AlertDialog(onDismissRequest = { setShowReport(false) }, confirmButton = {
            TextButton(enabled = !state.loading, onClick = { model.reportPost(post.str("id"), reportReason) { setShowReport(false) } }) { Text("提交") }
        }, dismissButton = { TextButton(onClick = { setShowReport(false) }) { Text("取消") } }, title = { Text("举报") }, text = {
            Column {
                // Each pair holds the value sent to reportPost and the label shown to the user.
                listOf("spam" to "垃圾信息", "fraud" to "欺诈", "harassment" to "骚扰", "illegal" to "违法内容", "other" to "其他问题").forEach { (value, label) ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        RadioButton(selected = reportReason == value, onClick = { reportReason = value })
                        // The label button sets the same reason as the radio button, so tapping
                        // the text also selects it.
                        TextButton(onClick = { reportReason = value }) { Text(label) }
                    }
                }
            }
        })
    }
}
