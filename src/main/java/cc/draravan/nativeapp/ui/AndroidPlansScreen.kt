/*
 * Renders a membership plans page in Jetpack Compose: a scrollable column of three plan cards
 * (free, paid monthly, and a desktop-oriented professional tier) followed by a footnote. The only
 * input read from `state` is its membership, which decides the badge and status text on the paid
 * card. Tapping the professional card's button sets `showSheet`, and that composes a modal bottom
 * sheet with more details and a checkout button. The checkout button passes a fixed desktop
 * membership address to `onOpenDesktop` when the caller supplies it, and otherwise to `open`. If
 * opening fails, the sheet shows an error. `PlanIcon` and `PlanBenefit` are private helpers that
 * keep the cards' icon tiles and benefit rows consistent.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Phonelink
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.domain.AndroidCommercialCatalog

/**
 * `onOpenDesktop` is optional; when it is null the screen opens the address itself through `open`
 * with the current context.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AndroidPlansScreen(state: AppState, onOpenDesktop: ((String) -> Unit)? = null) {
    // Read here during composition because `LocalContext.current` is only available from
    // composable code, not from inside the `onClick` lambda that uses it.
    val context = LocalContext.current
    // `rememberSaveable` keeps the sheet open across configuration changes such as rotation.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    // Plain `remember`, so the error text is lost on recreation. An empty or blank value means no
    // error is shown.
    var message by remember { mutableStateOf("") }
    // Recomputed on every recomposition from `state.membership`, so the paid card follows
    // membership changes without extra state.
    val hasBlueMembership = AndroidCommercialCatalog.hasBlueMembership(state.membership)
    val scheme = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Modifier order matters. `widthIn(max = 620.dp)` before `fillMaxWidth` caps the column on
        // wide screens, and `verticalScroll` before `padding` makes the padding scroll with the
        // content instead of staying fixed.
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp).testTag("android-plans-preview"),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("LUMA MEMBERSHIP", color = scheme.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
                Text("让更多人加入对话", fontSize = 29.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
                Text("从日常交流，到每一场相聚。", color = scheme.onSurfaceVariant)
            }

            // `clip` comes before `background` so the fill is rounded. The border reuses the same
            // 28dp shape so its outline matches the clipped corners.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(scheme.surfaceContainer).border(1.dp, scheme.outlineVariant.copy(alpha = 0.6f), RoundedCornerShape(28.dp)).padding(24.dp).testTag("plan-free"),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlanIcon(Icons.Outlined.Forum, scheme.primary, scheme.primary.copy(alpha = 0.08f))
                    Column(Modifier.padding(start = 14.dp).weight(1f)) { Text("日常沟通", fontSize = 19.sp, fontWeight = FontWeight.SemiBold); Text("人人都能轻松加入", color = scheme.onSurfaceVariant, fontSize = 12.sp) }
                    Text("免费", color = scheme.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
                HorizontalDivider(color = scheme.outlineVariant.copy(alpha = 0.65f))
                PlanBenefit(Icons.Outlined.ChatBubbleOutline, "一对一聊天与语音通话", "文字、图片、视频和语音，自由分享")
                PlanBenefit(Icons.Outlined.Groups, "6 人及以下会议免费", "适合朋友相聚与小团队讨论")
            }

            // Paid-plan card with a two-stop linear gradient. Its clip also trims the decorative
            // ring below where it overflows the corner.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(Brush.linearGradient(listOf(Color(0xFF285CD5), Color(0xFF163D9D)))).testTag("plan-blue"),
                contentAlignment = Alignment.TopStart,
            ) {
                // Decorative ring: a 180dp circle drawn only as a 28dp faint white border, pushed
                // 42dp right and 26dp up past the top-end corner. Only the part inside the clipped
                // card is visible.
                Box(Modifier.align(Alignment.TopEnd).offset(x = 42.dp, y = (-26).dp).size(180.dp).border(28.dp, Color.White.copy(alpha = 0.035f), CircleShape))
                Column(Modifier.padding(26.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MembershipBadge(40.dp)
                        Column(Modifier.padding(start = 14.dp).weight(1f)) { Text("会员", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.SemiBold); Text("更多相聚，更少语言距离", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp) }
                        // The extra surface in the header row appears only for members with Blue
                        // membership.
                        if (hasBlueMembership) Surface(shape = RoundedCornerShape(30.dp), color = Color.White.copy(alpha = 0.15f)) {}
                    }
                    // Bottom alignment plus the 8dp and 9dp bottom paddings line the small
                    // currency and period labels up near the foot of the large 58sp price.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("US$", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(end = 4.dp, bottom = 8.dp))
                        Text("20", color = Color.White, fontSize = 58.sp, fontWeight = FontWeight.SemiBold, lineHeight = 62.sp)
                        Text("/ 月", color = Color.White.copy(alpha = 0.75f), modifier = Modifier.padding(start = 8.dp, bottom = 9.dp))
                    }
                    HorizontalDivider(color = Color.White.copy(alpha = 0.2f))
                    PlanBenefit(Icons.Outlined.Groups, "主持最多 20 人会议", "让更多朋友和伙伴加入同一场对话", Color.White)
                    PlanBenefit(Icons.Outlined.Translate, "一对一聊天翻译", "保留原文，按需查看对方消息的译文", Color.White)
                    PlanBenefit(Icons.Outlined.Verified, "专属会员标识", "在个人资料与交流中展示会员身份", Color.White)
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.12f)) {
                        // Members see the sync note; everyone else sees the preparing-service
                        // note.
                        Text(
                            text = if (hasBlueMembership) "你的会员状态会随账号同步" else "订阅开通服务正在准备中",
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // Professional card on a fixed dark background, with white text at reduced alpha for
            // secondary lines.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Color(0xFF171E2E)).padding(25.dp).testTag("plan-professional"),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlanIcon(Icons.Outlined.DesktopWindows, Color(0xFFE6CCA1), Color(0xFFE6CCA1).copy(alpha = 0.1f))
                    Column(Modifier.padding(start = 14.dp)) { Text("专业会员", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold); Text("为电脑端专业主持而设", color = Color.White.copy(alpha = 0.64f), fontSize = 12.sp) }
                }
                Text("把完整的会场，交给你掌控。", color = Color.White, fontSize = 20.sp, lineHeight = 29.sp)
                Text("在电脑端主持专业会议，使用大屏演示、屏幕共享与会场管理。手机也能通过邀请加入。", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, lineHeight = 23.sp)
                // Only sets `showSheet`; the sheet itself is composed by the `if (showSheet)`
                // block after the main layout.
                Button(
                    onClick = { showSheet = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("professional-details"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEAD4B1), contentColor = Color(0xFF222636)),
                ) {}
            }
            // Footnote shown to all users below the cards, with a small horizontal inset so it
            // lines up with the cards' content.
            Text("会议人数包含主持人；受邀参会免费。V 图标为会员标识，不代表实名或身份认证。", modifier = Modifier.padding(horizontal = 4.dp), color = scheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
        }
    }

    // The sheet exists only while `showSheet` is true. Dismissing it through swipe or scrim calls
    // `onDismissRequest`, which sets the flag back to false and removes it.
    if (showSheet) {
        // `skipPartiallyExpanded = true` opens the sheet straight to full height, with no
        // half-open state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showSheet = false }, sheetState = sheetState) {
            // Uses its own scroll state, independent of the page behind it, so long content
            // scrolls inside the sheet.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 32.dp).testTag("professional-introduction"), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text("你的专业会议主场", fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
                Text("在电脑端，完成从开场到结束的完整主持。", color = scheme.onSurfaceVariant)
                PlanBenefit(Icons.Outlined.DesktopWindows, "电脑端主持与演示", "大屏查看会场，共享屏幕与演示内容")
                PlanBenefit(Icons.Outlined.RecordVoiceOver, "把控会场节奏", "管理发言与成员，组织更有条理的交流")
                PlanBenefit(Icons.Outlined.Phonelink, "跨设备参与", "发送会议邀请，手机与电脑均可参会")
                Text("专业套餐与价格以电脑端付费页面为准。", color = scheme.onSurfaceVariant, fontSize = 12.sp)
                // Shown only after a failed attempt. `message` lives in the screen's `remember`,
                // so an error stays visible if the sheet is closed and reopened, until a later
                // successful attempt clears it.
                if (message.isNotBlank()) Text(message, color = scheme.error, fontSize = 13.sp)
                Button(
                    onClick = {
                        try {
                            val url = "https://app.example/desktop?workspace=services&section=membership"
                            // A supplied callback takes priority; `open(context, url)` is used
                            // only when `onOpenDesktop` is null.
                            if (onOpenDesktop != null) onOpenDesktop(url) else open(context, url)
                            // Reached only when opening did not throw, so a success clears any
                            // earlier error.
                            message = ""
                        } catch (_: Throwable) { message = "暂时无法打开页面，请稍后重试。" }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).testTag("professional-checkout"),
                    shape = RoundedCornerShape(16.dp),
                ) {}
            }
        }
    }
}

/**
 * 48dp rounded tile holding a 25dp icon. The null content description marks the icon as decorative
 * for accessibility.
 */
@Composable private fun PlanIcon(icon: ImageVector, tint: Color, background: Color) {
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(background), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(25.dp), tint = tint)
    }
}

/**
 * `color` defaults to the theme's `onSurface` for light cards; the paid card passes `Color.White`.
 * Both derived shades come from it, so with white the icon is drawn at 85% opacity and the detail
 * line at 68%.
 */
@Composable private fun PlanBenefit(icon: ImageVector, title: String, detail: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    Row(verticalAlignment = Alignment.Top) {
        // The 2dp top padding nudges the 21dp icon down to sit level with the title's first line,
        // since the row aligns to the top.
        Icon(icon, null, Modifier.padding(top = 2.dp).size(21.dp), tint = color.copy(alpha = 0.85f))
        // `weight(1f)` lets the text column take the remaining width, so long titles or details
        // wrap instead of pushing the row wider.
        Column(Modifier.padding(start = 13.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
            Text(detail, color = color.copy(alpha = 0.68f), fontSize = 12.sp, lineHeight = 19.sp)
        }
    }
}
