/*
 * Supplies fixed label, title and button content for account screens as composable lambdas held in
 * one object. Each property is built once when the object is first used, so screens get the same
 * lambda instance on every recomposition. Lambdas typed with a RowScope receiver fit slots that
 * run in a row scope, such as Material3 button content. The plain ones fit slots with no receiver,
 * like text field labels or dialog titles.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state beyond these read-only properties, so any composable in the module can reference
 * them in any order.
 */
internal object AccountScreenLabels {
    /**
     * Has no receiver, so it can be passed as a text field label slot but not as button content.
     */
    internal val emailLabel: @Composable () -> Unit = {
        Text("\u90ae\u7bb1")
    }

    internal val emailCodeLabel: @Composable () -> Unit = {
        Text("6\u4f4d\u9a8c\u8bc1\u7801")
    }

    /**
     * The RowScope receiver is unused inside the body, but it makes the type match a row-scoped
     * content slot directly.
     */
    internal val retryEmailServiceLabel: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5\u90ae\u7bb1\u9a8c\u8bc1\u670d\u52a1")
    }

    internal val repeatNewPasswordLabel: @Composable () -> Unit = {
        Text("\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801")
    }

    internal val authenticatorCodeLabel: @Composable () -> Unit = {
        Text("\u9a8c\u8bc1\u5668\u4ee3\u7801\uff08\u5982\u5df2\u5f00\u542f\uff09")
    }

    internal val serviceAgreementLabel: @Composable RowScope.() -> Unit = {
        Text("\u670d\u52a1\u534f\u8bae")
    }

    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text("\u9690\u79c1\u653f\u7b56")
    }

    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("\u5fd8\u8bb0\u5bc6\u7801\uff1f\u90ae\u7bb1\u627e\u56de")
    }

    internal val useRecoveryKeyLabel: @Composable RowScope.() -> Unit = {
        Text("\u8001\u7528\u6237\u4f7f\u7528\u6062\u590d\u5bc6\u94a5")
    }

    /**
     * The icon has a null content description, so accessibility services announce only the text.
     * The 8dp spacer sets the gap between icon and text within the caller's row.
     */
    internal val joinMeetingLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Groups, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("\u52a0\u5165\u4f1a\u8bae")
    }

    internal val savedContinueLabel: @Composable RowScope.() -> Unit = {
        Text("\u5df2\u4fdd\u5b58\uff0c\u7ee7\u7eed")
    }

    internal val saveRecoveryKeyTitle: @Composable () -> Unit = {
        Text("\u8bf7\u4fdd\u5b58\u65b0\u7684\u6062\u590d\u5bc6\u94a5")
    }

    internal val copyRecoveryKeyLabel: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236\u6062\u590d\u5bc6\u94a5")
    }

    internal val choosePresetAvatarLabel: @Composable RowScope.() -> Unit = {
        Text("\u9009\u62e9\u5185\u7f6e\u5934\u50cf")
    }

    internal val uploadAvatarLabel: @Composable RowScope.() -> Unit = {
        Text("\u4e0a\u4f20\u5934\u50cf")
    }

    internal val nicknameRequiredLabel: @Composable () -> Unit = {
        Text("\u6635\u79f0\uff08\u5fc5\u586b\uff09")
    }

    internal val bioOptionalLabel: @Composable () -> Unit = {
        Text("\u7b80\u4ecb\uff08\u9009\u586b\uff09")
    }

    internal val pickCoverLabel: @Composable RowScope.() -> Unit = {
        Text("\u4ece\u76f8\u518c\u9009\u62e9\u5c01\u9762")
    }

    internal val logOutLabel: @Composable RowScope.() -> Unit = {
        Text("\u9000\u51fa\u5f53\u524d\u8d26\u53f7")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val chooseAvatarTitle: @Composable () -> Unit = {
        Text("\u9009\u62e9\u5934\u50cf")
    }

    /**
     * Renders the same escaped string as uploadAvatarLabel but is a separate instance, so editing
     * one leaves the other unchanged.
     */
    internal val avatarPickerUploadLabel: @Composable RowScope.() -> Unit = {
        Text("\u4e0a\u4f20\u5934\u50cf")
    }

    internal val avatarPickerPresetLabel: @Composable RowScope.() -> Unit = {
        Text("\u5185\u7f6e\u5934\u50cf")
    }

    /**
     * Like bioLabel below, this takes no receiver and is meant for label or title slots.
     */
    internal val displayNameLabel: @Composable () -> Unit = {
        Text("\u663e\u793a\u540d\u79f0")
    }

    internal val bioLabel: @Composable () -> Unit = {
        Text("\u7b80\u4ecb")
    }
}
