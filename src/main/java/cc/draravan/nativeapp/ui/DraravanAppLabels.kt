/*
 * Holds the app's fixed labels, icons and small list items as composable lambda values in one
 * object, so screens can pass a ready-made slot instead of writing an inline lambda. Each value is
 * created once, when the object is first used, but its body runs only when a caller invokes it
 * during composition. That means reads of MaterialTheme resolve against the theme in force at that
 * call site. The receiver type decides where a value can go: RowScope ones match button and row
 * content slots, LazyItemScope ones fit item blocks of lazy lists, and receiver-less ones match
 * plain slots such as titles, bodies and icons. None of them hold state or take arguments, so call
 * order does not matter and one value can be shown by several screens at once.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MicNone
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared, state-free composable lambdas used by the DraravanApp screens. */
object DraravanAppLabels {
    /**
     * The icon is fixed at 18 dp and tinted with onSurfaceVariant, both read at composition. It
     * has no click handling of its own, so any clearing action comes from the composable that
     * hosts it.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Cancel,
            contentDescription = "\u6e05\u9664\u641c\u7d22",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Holds the same literal as aiGotItLabel, but the two are separate values, so editing one
     * leaves the other unchanged.
     */
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("\u77e5\u9053\u4e86")
    }

    /**
     * This is a receiver-less lambda, so it fits plain title slots. Kotlin will not accept it
     * where a RowScope.() -> Unit is required, so it cannot be reused as button content.
     */
    internal val notFinishedTitle: @Composable () -> Unit = {
        Text("\u6682\u672a\u5b8c\u6210")
    }

    // Background shown behind a row while it is swiped away.
    internal val swipeDeleteBackground: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.errorContainer),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The Box above applies padding before clip and background, so the rounded
            // error-colored area is inset 20 dp on each side instead of filling the row. On a 360
            // dp row, for example, it is 320 dp wide. CenterEnd plus this icon's 22 dp end padding
            // puts the icon 42 dp (20 + 22) in from the row's right edge. Its contentDescription
            // is the only text accessibility services get for this background.
            Icon(
                Icons.Outlined.DeleteOutline,
                contentDescription = "\u5220\u9664\u6211\u7684\u8bb0\u5f55",
                modifier = Modifier.padding(end = 22.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4")
    }

    /**
     * Every cancel-style label in this object uses this same literal: cancelLabel,
     * deleteConversationCancelLabel, groupCancelLabel, composerCancelLabel, deletePostCancelLabel,
     * webSearchCancelLabel, aiConsentCancelLabel, aiConversationDeleteCancelLabel,
     * leaveOnlyCancelLabel and endMeetingCancelLabel. Keeping them as separate values lets one
     * dialog's wording change without touching the rest.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * Receiver-less, unlike the RowScope button labels around it, so it matches label slots that
     * take a plain composable.
     */
    internal val groupNameLabel: @Composable () -> Unit = {
        Text("\u7fa4\u7ec4\u540d\u79f0")
    }

    /**
     * This is the only Text in the object that sets its own color. It reads colorScheme.error at
     * composition. deletePostLabel, aiConversationDeleteLabel and confirmAIConversationDeleteLabel
     * show the same literal in the inherited content color instead.
     */
    internal val deleteConversationLabel: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteConversationCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * A long body in a receiver-less lambda. Text wraps it to as many lines as the hosting slot's
     * width requires.
     */
    internal val deleteConversationText: @Composable () -> Unit = {
        Text("\u4ec5\u6e05\u9664\u81ea\u5df1\u5217\u8868\u4e2d\u7684\u5386\u53f2\u8bb0\u5f55\uff0c\u4e0d\u5220\u9664\u5bf9\u65b9\u7684\u6d88\u606f\u3002\u6b64\u64cd\u4f5c\u65e0\u6cd5\u64a4\u9500\u3002")
    }

    internal val groupProfileLabel: @Composable RowScope.() -> Unit = {
        Text("\u7fa4\u7ec4\u8d44\u6599")
    }

    internal val membersAndInvitesLabel: @Composable RowScope.() -> Unit = {
        Text("\u6210\u5458\u4e0e\u9080\u8bf7")
    }

    internal val groupCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * Uses a different literal from groupNameLabel, so the two group-name fields are labeled
     * independently.
     */
    internal val groupProfileNameLabel: @Composable () -> Unit = {
        Text("\u7fa4\u540d\u79f0")
    }

    /**
     * A full-width Box with 16 dp padding centers the spinner. As a lazy item it therefore spans
     * the list width and is 24 + 2 × 16 = 56 dp tall.
     */
    internal val feedLoadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The "feed-loading" tag lets UI tests find the spinner by tag, so any test matching
            // on it must change with it. The 2 dp stroke is drawn within the 24 dp size set here.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp).testTag("feed-loading"),
                strokeWidth = 2.dp
            )
        }
    }

    /**
     * Hands Empty a single string with an embedded \n. The line break is part of the text itself,
     * so it appears wherever Empty places that string.
     */
    internal val feedEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Empty("\u8fd9\u91cc\u8fd8\u6ca1\u6709\u52a8\u6001\n\u7528\u53f3\u4e0a\u89d2\u7684\u6309\u94ae\uff0c\u5206\u4eab\u4f60\u7684\u7b2c\u4e00\u6761\u52a8\u6001")
    }

    /**
     * moderatePostIcon and deleteOwnPostIcon use different icons and different descriptions.
     * Screen readers can therefore tell the moderation action apart from deleting one's own post.
     */
    internal val moderatePostIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Shield, contentDescription = "\u5ba1\u6838\u4e0b\u67b6\u52a8\u6001")
    }

    internal val deleteOwnPostIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, contentDescription = "\u5220\u9664\u81ea\u5df1\u7684\u52a8\u6001")
    }

    internal val publishLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d1\u5e03")
    }

    internal val composerCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val composerTitle: @Composable () -> Unit = {
        Text("\u53d1\u5e03\u52a8\u6001")
    }

    internal val composerPlaceholder: @Composable () -> Unit = {
        Text("\u5206\u4eab\u6b64\u523b\u2026")
    }

    internal val addImageLabel: @Composable RowScope.() -> Unit = {
        Text("\u6dfb\u52a0\u56fe\u7247")
    }

    internal val removeImageLabel: @Composable RowScope.() -> Unit = {
        Text("\u79fb\u9664\u56fe\u7247")
    }

    /**
     * The same literal as the delete labels at 87, 283 and 287, but without the error color.
     */
    internal val deletePostLabel: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    internal val deletePostCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val deletePostTitle: @Composable () -> Unit = {
        Text("\u5220\u9664\u8fd9\u6761\u52a8\u6001\uff1f")
    }

    internal val deletePostText: @Composable () -> Unit = {
        Text("\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\u3002")
    }

    internal val imageErrorOkLabel: @Composable RowScope.() -> Unit = {
        Text("\u597d")
    }

    internal val imageErrorTitle: @Composable () -> Unit = {
        Text("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247")
    }

    internal val aiHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.History, contentDescription = "AI \u4efb\u52a1\u8bb0\u5f55")
    }

    internal val newAIConversationIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = "\u65b0\u5efa AI \u5bf9\u8bdd")
    }

    internal val personalAssistantLabel: @Composable RowScope.() -> Unit = {
        Text("\u6211\u7684 AI \u52a9\u624b")
    }

    internal val recoverPendingRequestLabel: @Composable RowScope.() -> Unit = {
        Text("\u6062\u590d\u672a\u786e\u8ba4\u8bf7\u6c42")
    }

    internal val cancelTaskLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u4efb\u52a1")
    }

    internal val playGeneratedVideoLabel: @Composable RowScope.() -> Unit = {
        Text("\u64ad\u653e\u751f\u6210\u7684\u89c6\u9891")
    }

    internal val removeAIImageLabel: @Composable RowScope.() -> Unit = {
        Text("\u79fb\u9664")
    }

    /**
     * The four AI input icons here set no size or tint, unlike clearSearchIcon. They therefore
     * take Icon's default 24 dp size and LocalContentColor of whatever button or row hosts them.
     */
    internal val aiPickImageIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Image, contentDescription = "\u9009\u62e9\u56fe\u7247")
    }

    internal val aiImportTextIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AttachFile, contentDescription = "\u5bfc\u5165\u6587\u5b57\u8d44\u6599")
    }

    internal val aiCameraIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CameraAlt, contentDescription = "\u62cd\u7167\u534f\u52a9")
    }

    internal val aiVoiceInputIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MicNone, contentDescription = "\u8bed\u97f3\u8f93\u5165")
    }

    internal val webSearchSuggestionLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd9\u4e2a\u95ee\u9898\u53ef\u4ee5\u8054\u7f51\u6838\u5b9e")
    }

    internal val agreeAndSearchLabel: @Composable RowScope.() -> Unit = {
        Text("\u540c\u610f\u5e76\u67e5\u8be2")
    }

    internal val webSearchCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val webSearchConfirmTitle: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u672c\u6b21\u8054\u7f51\u67e5\u8be2")
    }

    internal val aiUsageDoneLabel: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210")
    }

    internal val aiUsageTitle: @Composable () -> Unit = {
        Text("AI \u7528\u91cf")
    }

    /**
     * aiConsentAgreeLabel and aiConsentCancelLabel are RowScope button content. aiConsentTitle and
     * aiConsentText are receiver-less, matching a dialog's title and text slots.
     */
    internal val aiConsentAgreeLabel: @Composable RowScope.() -> Unit = {
        Text("\u540c\u610f\u5e76\u542f\u7528")
    }

    internal val aiConsentCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val aiConsentTitle: @Composable () -> Unit = {
        Text("\u542f\u7528 AI \u524d\uff0c\u8bf7\u786e\u8ba4")
    }

    /**
     * The "\n\n" inside the literal inserts a blank line, so the body shows as two separate
     * paragraphs.
     */
    internal val aiConsentText: @Composable () -> Unit = {
        Text("\u4f60\u53d1\u9001\u7684\u6587\u5b57\u3001\u56fe\u7247\u53ca\u90e8\u5206 AI \u5bf9\u8bdd\u4e0a\u4e0b\u6587\uff0c\u4f1a\u901a\u8fc7 DRARAVAN \u670d\u52a1\u5668\u4ea4\u7ed9 OpenAI \u5904\u7406\u3002AI \u4e0d\u4f1a\u81ea\u52a8\u8bfb\u53d6\u79c1\u4eba\u804a\u5929\u3001\u4f1a\u8bae\u3001\u901a\u8baf\u5f55\u6216\u5c4f\u5e55\u3002\u8bf7\u52ff\u53d1\u9001\u5bc6\u7801\u3001\u79c1\u94a5\u6216\u4e0d\u613f\u5171\u4eab\u7684\u5185\u5bb9\u3002\n\n\u540c\u610f\u540e\u5c06\u7ee7\u7eed\u672c\u6b21\u8bf7\u6c42\uff1b\u4e0d\u540c\u610f\u53ef\u53d6\u6d88\u3002")
    }

    internal val aiGotItLabel: @Composable RowScope.() -> Unit = {
        Text("\u77e5\u9053\u4e86")
    }

    internal val aiHistoryCloseLabel: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed")
    }

    internal val aiHistoryTitle: @Composable () -> Unit = {
        Text("AI \u5386\u53f2")
    }

    internal val aiConversationDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    /**
     * Its body is identical to aiConversationDeleteLabel. It is kept as its own value so the list
     * action and the dialog's confirm button can be worded differently later without affecting
     * each other.
     */
    internal val confirmAIConversationDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    internal val aiConversationDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val aiConversationDeleteTitle: @Composable () -> Unit = {
        Text("\u5220\u9664\u8fd9\u6bb5 AI \u5bf9\u8bdd\uff1f")
    }

    internal val aiConversationDeleteText: @Composable () -> Unit = {
        Text("\u53ea\u5220\u9664\u672c\u673a\u7684\u8fd9\u6bb5 AI \u5bf9\u8bdd\uff0c\u4e0d\u5f71\u54cd\u4f60\u4e0e\u4ed6\u4eba\u7684\u804a\u5929\u3002")
    }

    internal val meetingNotesAssistantLabel: @Composable RowScope.() -> Unit = {
        Text("\u79c1\u4eba\u4f1a\u8bae\u7b14\u8bb0\u52a9\u624b")
    }

    internal val copyMeetingLinkLabel: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236\u94fe\u63a5")
    }

    internal val shareMeetingLabel: @Composable RowScope.() -> Unit = {
        Text("\u5206\u4eab")
    }

    internal val inviteFriendsLabel: @Composable RowScope.() -> Unit = {
        Text("\u9080\u8bf7\u597d\u53cb")
    }

    internal val cannotEndLeaveLabel: @Composable RowScope.() -> Unit = {
        Text("\u65e0\u6cd5\u7ed3\u675f\uff1f\u4ec5\u9000\u51fa\u672c\u673a")
    }

    internal val backToMeetingEntryLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de\u4f1a\u8bae\u5165\u53e3")
    }

    internal val meetingTitleLabel: @Composable () -> Unit = {
        Text("\u4f1a\u8bae\u540d\u79f0")
    }

    internal val meetingLinkLabel: @Composable () -> Unit = {
        Text("\u4f1a\u8bae\u53f7\u6216\u9080\u8bf7\u94fe\u63a5")
    }

    internal val meetingPasswordLabel: @Composable () -> Unit = {
        Text("\u4f1a\u8bae\u5bc6\u7801")
    }

    internal val meetingCloseLabel: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed")
    }

    internal val meetingAudioTitle: @Composable () -> Unit = {
        Text("\u4f1a\u8bae\u58f0\u97f3")
    }

    /**
     * Each confirmation set in this object follows one pattern: a RowScope confirm label, a
     * RowScope cancel label, and a receiver-less title and text. leaveOnly here and endMeeting
     * below are two such sets with distinct literals, so the two exits read differently.
     */
    internal val leaveOnlyLabel: @Composable RowScope.() -> Unit = {
        Text("\u4ec5\u9000\u51fa\u672c\u673a")
    }

    internal val leaveOnlyCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val leaveOnlyTitle: @Composable () -> Unit = {
        Text("\u4ec5\u9000\u51fa\u672c\u673a\uff1f")
    }

    internal val leaveOnlyText: @Composable () -> Unit = {
        Text("\u53ea\u65ad\u5f00\u5f53\u524d\u8bbe\u5907\uff0c\u4e0d\u4f1a\u7ed3\u675f\u5176\u4ed6\u6210\u5458\u7684\u4f1a\u8bae\u3002\u4e91\u7aef\u72b6\u6001\u672a\u786e\u8ba4\uff0c\u9080\u8bf7\u53ef\u80fd\u4ecd\u7136\u6709\u6548\u3002")
    }

    internal val endMeetingLabel: @Composable RowScope.() -> Unit = {
        Text("\u7ed3\u675f\u4f1a\u8bae")
    }

    internal val endMeetingCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val endMeetingTitle: @Composable () -> Unit = {
        Text("\u7ed3\u675f\u6240\u6709\u4eba\u7684\u4f1a\u8bae\uff1f")
    }

    internal val endMeetingText: @Composable () -> Unit = {
        Text("\u4e3b\u6301\u4eba\u7ed3\u675f\u540e\uff0c\u6240\u6709\u53c2\u4e0e\u8005\u90fd\u4f1a\u9000\u51fa\uff0c\u9080\u8bf7\u4e0d\u518d\u6709\u6548\u3002")
    }

    /**
     * The 13 sp size is in scaled pixels, so the intro grows or shrinks with the system font
     * scale.
     */
    internal val agreementsIntroItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u672c\u6587\u4ef6\u5305\u542b\u6700\u65b0\u7edf\u4e00\u6838\u5fc3\u6761\u6587\u3001Android\u5e73\u53f0\u9002\u914d\u9644\u5f55\u53ca\u5386\u53f2\u8bb0\u5f55\u3002\u5e73\u53f0\u8303\u56f4\u548c\u6536\u8d39\u662f\u5426\u5f00\u653e\u8bf7\u7ed3\u5408\u9002\u914d\u8bf4\u660e\u4e0e\u5b9e\u9645\u670d\u52a1\u9875\u9762\u9605\u8bfb\uff1b\u534f\u8bae\u7248\u672c\u4e0d\u7b49\u540c\u4e8e\u5e94\u7528\u5b89\u88c5\u5305\u7248\u672c\u3002",
            fontSize = 13.sp
        )
    }

    internal val serviceAgreementLabel: @Composable RowScope.() -> Unit = {
        Text("\u670d\u52a1\u534f\u8bae")
    }

    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text("\u9690\u79c1\u653f\u7b56")
    }

    /**
     * At 22 sp this heading is well above the intro's 13 sp, and it also follows the system font
     * scale.
     */
    internal val changelogHeadingItem: @Composable LazyItemScope.() -> Unit = {
        Text("\u5b8c\u6574\u7248\u672c\u66f4\u65b0\u8bb0\u5f55", fontSize = 22.sp)
    }

    /**
     * As its own lazy item, the Spacer adds a fixed 20 dp gap between neighbouring items. Any
     * arrangement spacing the list sets is added on top of it.
     */
    internal val changelogSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
