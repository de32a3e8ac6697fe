/*
 * These composables show a banner for incoming chat messages and a screen of feedback settings.
 * ForegroundMessageBanner reads the current notice from the ChatMessageNotifications banner flow
 * and draws it at the top. The notice is cleared on tap, on close, or after five seconds, and a
 * tap also passes a ChatNotificationTarget to the caller. FeedbackSettings binds five switches to
 * the AppFeedback preferences. Its rows open the system settings pages for the "messages" and
 * "incoming-calls" channels, and on Android 14 and later the full-screen intent permission page.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhonelinkRing
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppFeedback
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.ChatMessageNotifications
import cc.draravan.nativeapp.IncomingCallNotifications
import cc.draravan.nativeapp.domain.ChatNotificationTarget
import kotlinx.coroutines.delay

@Composable
fun ForegroundMessageBanner(state: AppState, onOpen: (ChatNotificationTarget) -> Unit) {
    // A null notice returns early, so nothing is drawn and no dismiss timer starts.
    val notice = ChatMessageNotifications.banner.collectAsState().value ?: return
    // The effect is keyed on the notice, so a new notice cancels the old timer and starts a fresh
    // five-second one. Re-reading the flow value after the delay leaves alone a notice that was
    // dismissed or replaced in the meantime.
    LaunchedEffect(notice) { delay(5_000); if (ChatMessageNotifications.banner.value == notice) ChatMessageNotifications.dismissBanner() }
    AdaptiveSinglePane { base ->
        Box(base, Alignment.TopCenter) {
            // The width is capped at 520dp and fills narrower screens. The polite live region lets
            // accessibility services announce the banner without interrupting current speech.
            Surface(
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp).widthIn(max = 520.dp).fillMaxWidth()
                    .testTag("foreground-message-banner")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                RoundedCornerShape(22.dp),
                tonalElevation = 5.dp,
                shadowElevation = 8.dp
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted, clickable inner row takes the space left beside the close
                    // button, so a tap on the close button only dismisses and never opens the
                    // chat.
                    Row(
                        Modifier.weight(1f).clickable {
                            // The banner is dismissed before onOpen runs, so it is already cleared
                            // when navigation starts.
                            ChatMessageNotifications.dismissBanner()
                            // Only messageId and serverSeq are taken from the notice. The target
                            // is stamped with the monotonic elapsedRealtimeNanos clock read at tap
                            // time.
                            onOpen(ChatNotificationTarget(notice.messageId, notice.serverSeq, SystemClock.elapsedRealtimeNanos()))
                        }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(Icons.Outlined.ChatBubbleOutline, null)
                        Column(Modifier.weight(1f)) {
                            Text("DRARAVAN", style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The body is a fixed generic line, so no message content from the
                            // notice is ever shown.
                            Text("收到一条加密消息", style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    IconButton({ ChatMessageNotifications.dismissBanner() }) { Icon(Icons.Default.Close, "关闭通知") }
                }
            }
        }
    }
}

@Composable
fun FeedbackSettings() {
    val context = LocalContext.current
    // Each switch saves a copy of the latest collected preferences with one field changed. Because
    // each copy starts from that latest value, toggles made one after another keep each other's
    // changes.
    val preferences by AppFeedback.preferences.collectAsState()
    Group {
        SettingSwitch("应用内消息声音", "正在使用 DRARAVAN 时的新消息提示音", preferences.messageSound, true) { AppFeedback.save(context, preferences.copy(messageSound = it)) }
        SettingsDivider()
        SettingSwitch("应用内消息震动", "当前会话已查看的消息不重复提醒", preferences.messageVibration, true) { AppFeedback.save(context, preferences.copy(messageVibration = it)) }
        SettingsDivider()
        SettingSwitch("应用内来电铃声", "应用打开时的来电铃声", preferences.callSound, true) { AppFeedback.save(context, preferences.copy(callSound = it)) }
        SettingsDivider()
        SettingSwitch("应用内来电震动", "接听、拒接或通话结束后停止", preferences.callVibration, true) { AppFeedback.save(context, preferences.copy(callVibration = it)) }
        SettingsDivider()
        SettingSwitch("操作触感", "按钮、切换和操作结果的轻触反馈", preferences.touch, true) { AppFeedback.save(context, preferences.copy(touch = it)) }
    }
    Group {
        RowItem(
            "系统消息提醒",
            Icons.Outlined.NotificationsActive,
            {
                // This deep-links to this app's "messages" channel page. The channel ID is a plain
                // string and has to stay in step with the ID that notifications are posted on.
                context.startActivity(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "messages")
                )
            },
            "仅显示通用加密提醒，不显示消息正文；声音与震动由系统管理"
        )
        SettingsDivider()
        RowItem(
            "系统来电提醒",
            Icons.Outlined.Phone,
            {
                IncomingCallNotifications.canReceive(context)
                // This opens the "incoming-calls" channel page of this app in the same way as the
                // messages row.
                context.startActivity(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "incoming-calls")
                )
            }
        )
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34, so both the divider
        // and the row are left out on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            SettingsDivider()
            RowItem(
                "锁屏来电显示",
                Icons.Outlined.PhonelinkRing,
                {
                    // The "package:" URI points the settings screen at this app's own entry.
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
                    )
                },
                "允许后可在锁屏显示来电；未允许时使用通知提示"
            )
        }
    }
    // This footer always shows, below both groups.
    Text("系统通知和应用内横幅均不展示消息正文。声音和震动尊重系统静音与勿扰设置。", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
