/*
 * Holds the conversation screen's fixed Chinese icons and text labels as composable lambdas stored
 * in a single object, so each lambda is built once when the object initializes and every caller
 * gets that same instance. Values typed with a RowScope receiver fit the content slot of Material
 * 3 buttons. Plain composable lambdas fit slots such as dialog titles, dialog bodies and
 * icon-button content. Nothing here holds state or reads input; each lambda only emits one Icon or
 * Text when invoked inside composition.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Lambda-backed icons, labels and text button contents used by the conversation screen. */
internal object ChatScreenLabels {
    /**
     * The second Icon argument is the content description that accessibility services read aloud,
     * so each icon here carries its name in that string rather than in visible text.
     */
    internal val pickImageIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Image, "选择聊天图片") }

    internal val takePhotoIcon: @Composable () -> Unit = { Icon(Icons.Outlined.PhotoCamera, "拍照") }

    internal val pickVideoIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Movie, "选择视频") }

    internal val recordVoiceIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Mic, "录制语音") }

    internal val stickersIcon: @Composable () -> Unit = { Icon(Icons.Outlined.SentimentSatisfied, "DRARAVAN 贴纸") }

    internal val voiceToTextIcon: @Composable () -> Unit = { Icon(Icons.Outlined.KeyboardVoice, "语音转文字放入输入框") }

    /**
     * The RowScope receiver lets this be passed directly as a button's content; calling it outside
     * a RowScope does not compile.
     */
    internal val continueTextChatLabel: @Composable RowScope.() -> Unit = { Text("继续文字聊天") }

    internal val retryLabel: @Composable RowScope.() -> Unit = { Text("重试") }

    internal val mediaNoticeTitle: @Composable () -> Unit = { Text("媒体提示") }

    /**
     * Same text as messageActionsCloseLabel, but a separate lambda, so editing one string leaves
     * the other unchanged.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val messageActionsTitle: @Composable () -> Unit = { Text("消息操作") }

    internal val forwardToFriendTitle: @Composable () -> Unit = { Text("转发给好友") }

    internal val copyTextLabel: @Composable RowScope.() -> Unit = { Text("复制文字") }

    internal val quoteReplyLabel: @Composable RowScope.() -> Unit = { Text("引用回复") }

    internal val forwardLabel: @Composable RowScope.() -> Unit = { Text("转发") }

    internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("删除") }

    internal val searchFriendsLabel: @Composable () -> Unit = { Text("搜索好友") }

    internal val selectMultipleLabel: @Composable RowScope.() -> Unit = { Text("多选消息") }

    internal val translateMessageLabel: @Composable RowScope.() -> Unit = { Text("翻译此消息") }

    /**
     * The five-minute window appears only in the label text. Nothing in this object checks message
     * age, so the wording must be kept in step with whatever code enforces the limit.
     */
    internal val recallLabel: @Composable RowScope.() -> Unit = { Text("撤回（5 分钟内）") }

    internal val resendLabel: @Composable RowScope.() -> Unit = { Text("重新发送") }

    internal val cancelUnsentAttachmentLabel: @Composable RowScope.() -> Unit = { Text("取消未发送附件") }

    internal val blockUserLabel: @Composable RowScope.() -> Unit = { Text("屏蔽此用户") }

    internal val loadEarlierLabel: @Composable RowScope.() -> Unit = { Text("加载更早消息") }

    internal val selectRecent100Label: @Composable RowScope.() -> Unit = { Text("选择最近100条") }

    /**
     * Shares its text with typingPrivacyDoneLabel, but the two are independent values.
     */
    internal val batchDoneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

    internal val deleteForMeLabel: @Composable RowScope.() -> Unit = { Text("仅为我删除") }

    /**
     * confirmDeleteForBothLabel repeats this text as a separate value, so both must be edited
     * together to keep the wording consistent.
     */
    internal val deleteForBothLabel: @Composable RowScope.() -> Unit = { Text("为双方删除") }

    internal val cancelRecordingLabel: @Composable RowScope.() -> Unit = { Text("取消录音") }

    internal val finishRecordingLabel: @Composable RowScope.() -> Unit = { Text("完成录音") }

    internal val editAttachmentLabel: @Composable RowScope.() -> Unit = { Text("编辑") }

    internal val removeAttachmentLabel: @Composable RowScope.() -> Unit = { Text("移除") }

    internal val sendAttachmentLabel: @Composable RowScope.() -> Unit = { Text("发送附件") }

    internal val searchChatIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, "搜索聊天记录") }

    internal val autoDeleteIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Timer, "双方聊天自动删除") }

    internal val typingPrivacyIcon: @Composable () -> Unit = { Icon(Icons.Outlined.PrivacyTip, "输入状态隐私设置") }

    internal val translationIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Translate, "聊天翻译") }

    internal val voiceCallIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Call, "拨打语音电话") }

    internal val contactProfileIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Person, "聊天对象资料") }

    internal val messageActionsCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val typingPrivacyDoneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

    internal val typingPrivacyTitle: @Composable () -> Unit = { Text("输入状态隐私") }

    internal val reloadTypingPrivacyLabel: @Composable RowScope.() -> Unit = { Text("重新读取隐私设置") }

    internal val forwardCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * One of three separate lambdas showing the same cancel text, alongside forwardCancelLabel and
     * deleteForBothCancelLabel.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val confirmCancelAttachmentLabel: @Composable RowScope.() -> Unit = { Text("确认取消附件") }

    internal val keepAttachmentLabel: @Composable RowScope.() -> Unit = { Text("继续保留") }

    internal val cancelAttachmentTitle: @Composable () -> Unit = { Text("取消未发送附件？") }

    /**
     * Dialog body warning that only attachments whose message has not yet been submitted can be
     * cancelled. It adds that a pending submission result must first be retried and checked, and
     * that this action does not recall content already sent.
     */
    internal val cancelAttachmentText: @Composable () -> Unit = {
        Text("只有尚未提交消息的附件可以取消。若提交结果待确认，须先重试核对；不会通过此操作撤回已发送的内容。")
    }

    internal val confirmDeleteForBothLabel: @Composable RowScope.() -> Unit = { Text("为双方删除") }

    internal val deleteForBothCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val deleteForBothTitle: @Composable () -> Unit = { Text("确定为双方删除？") }

    /**
     * The colour is fixed to white instead of coming from the theme, so this label only reads well
     * against a dark background.
     */
    internal val closePreviewLabel: @Composable RowScope.() -> Unit = { Text("关闭预览", color = Color.White) }

    /**
     * Uses the same fixed white text colour as closePreviewLabel.
     */
    internal val closeVideoLabel: @Composable RowScope.() -> Unit = { Text("关闭视频", color = Color.White) }

}
