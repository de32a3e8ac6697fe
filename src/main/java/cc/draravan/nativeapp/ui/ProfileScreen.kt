/*
 * Builds the profile tab and its sub-screens in Compose: the profile card with cover, avatar and
 * settings rows, the cover picker, the friend QR code page and the support page. Account fields
 * are read from state.account through the map, str and name helpers, and most rows navigate by
 * passing a route string to the go callback. ProfileScreen and CoverEditor both draw the cover
 * through CoverImage, which shows a bundled drawable for a non-empty preset id and otherwise
 * decodes the photo string off the main thread and loads it with Coil. CoverEditor holds its
 * pending choice in local state and in the model's draft until the save button passes it to
 * updateProfileCover.
 */
package cc.draravan.nativeapp.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.AppUpdateRequests
import cc.draravan.nativeapp.R
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AndroidCommercialCatalog
import cc.draravan.nativeapp.domain.AvatarSource
import cc.draravan.nativeapp.domain.FriendCode
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each entry is (preset id, display label, drawable); the id is compared with the stored presetId,
 * and CoverEditor lays the list out two per row, so the eight entries give four rows.
 */
val profileCovers =
    listOf(
        Triple("dusk", "暮光", R.drawable.profile_cover_dusk), Triple("mist", "柔雾", R.drawable.profile_cover_mist), Triple("ocean", "海波", R.drawable.profile_cover_ocean),
        Triple("dunes", "沙丘", R.drawable.profile_cover_dunes), Triple("aurora", "极光", R.drawable.profile_cover_aurora), Triple("graphite", "墨影", R.drawable.profile_cover_graphite),
        Triple("petals", "花瓣", R.drawable.profile_cover_petals), Triple("alpine", "远山", R.drawable.profile_cover_alpine),
    )

/**
 * An unknown or empty preset id falls back to the dusk drawable, so a non-empty id with no match
 * in profileCovers still shows dusk.
 */
@Composable internal fun CoverImage(preset: String, photo: String, modifier: Modifier) {
    // Keying remember on photo resets the decoded value to null whenever the photo string changes,
    // so the previous image is not shown while the new one decodes.
    val avatar = remember(photo) { mutableStateOf<AvatarSource?>(null) }
    // Decoding runs on Dispatchers.Default and restarts if photo changes; until it finishes, data
    // is null and the drawable branch below is shown.
    LaunchedEffect(photo) { avatar.value = withContext(Dispatchers.Default) { decodeCoverImage(photo) } }
    val data = avatar.value
    // A chosen preset wins over an uploaded photo; the photo is shown only when no preset is set.
    if (preset.isNotEmpty() || data == null) Image(painterResource(profileCovers.firstOrNull { it.first == preset }?.third ?: R.drawable.profile_cover_dusk), "个人封面", modifier, contentScale = ContentScale.Crop)
    else AsyncImage(ImageRequest.Builder(LocalContext.current).data(data.data).diskCachePolicy(CachePolicy.DISABLED).build(), "个人封面", modifier, contentScale = ContentScale.Crop)
}

@Composable internal fun ProfileScreen(model: AppModel, state: AppState, appearance: String, scroll: ScrollState, go: (String) -> Unit, logout: () -> Unit) {
    // With no account the composable returns before emitting anything, so the screen stays empty.
    val account = state.account ?: return
    val profile = map(account, "profile")
    val cover = map(profile, "cover")
    // The effect re-runs loadProfileCover only when the account id or the cover revision changes,
    // not on every recomposition.
    LaunchedEffect(str(account, "id"), str(cover, "revision")) { model.loadProfileCover() }
    CommunitySync(model, str(account, "id"))
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 720.dp).fillMaxWidth().fillMaxHeight().padding(bottom = LocalRootBottomSpace.current).verticalScroll(scroll).testTag("profile-scroll").padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.surfaceContainer).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(24.dp))) {
                Box(contentAlignment = Alignment.TopStart) {
                    // A cover with no presetId is an uploaded photo; CoverImage shows dusk until it loads.
                    CoverImage(str(cover, "presetId"), state.profileCoverImage, Modifier.fillMaxWidth().aspectRatio(3f))
                    // The cover button only navigates with the route "cover"; the change itself
                    // happens in CoverEditor.
                    FilledTonalIconButton(onClick = { go("cover") }, modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp), content = ProfileScreenLabels.changeCoverIcon)
                }
                Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Avatar(str(profile, "avatarDataUrl"), 64)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(name(account), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                            // The badge depends on AndroidCommercialCatalog.hasBlueMembership,
                            // while the subscription row below reads plans.blue.active directly.
                            if (AndroidCommercialCatalog.hasBlueMembership(state.membership)) MembershipBadge()
                        }
                        Text("@${str(account, "username")}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        Text("UID ${str(account, "uid")}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        CommunityTitleBadge(map(state.community, "title"))
                    }
                    IconButton(onClick = { go("edit") }, content = ProfileScreenLabels.editProfileIcon)
                }
            }
            // The subscription row shows "已订阅" only when membership.plans.blue.active is exactly
            // true; a missing map or a false value gives an empty value text.
            Group { RowItem("会议", DraravanIcons.Meeting, { go("meeting") }); SettingsDivider(); RowItem("钱包", DraravanIcons.Wallet, { go("wallet") }); SettingsDivider(); RowItem("订阅", DraravanIcons.Diamond, { go("subscription") }, value = if (map(map(state.membership, "plans"), "blue")?.optBoolean("active") == true) "已订阅" else "") }
            Group {
                RowItem("我的二维码", Icons.Outlined.QrCode, { go("qrcode") }); SettingsDivider()
                RowItem("账号与安全", DraravanIcons.Shield, { go("security") }); SettingsDivider()
                RowItem("隐私", Icons.Outlined.Lock, { go("privacy") }); SettingsDivider()
                RowItem("通知与声音", DraravanIcons.Bell, { go("notifications") }); SettingsDivider()
                RowItem("黑名单", Icons.Outlined.Block, { go("blocks") }); SettingsDivider()
                RowItem("协议与隐私", DraravanIcons.Document, { go("legal") }); SettingsDivider()
                // Unlike the other rows, this one does not navigate and calls
                // AppUpdateRequests.check directly.
                RowItem("检查更新", DraravanIcons.Document, { AppUpdateRequests.check() }); SettingsDivider()
                RowItem("帮助与反馈", Icons.Outlined.HelpOutline, { go("support") }); SettingsDivider()
                // An appearance value outside system, light and dark finds no map entry and shows
                // an empty string.
                RowItem("外观与交互", Icons.Outlined.Tune, { go("appearance") }, value = mapOf("system" to "跟随系统", "light" to "白天", "dark" to "暗黑")[appearance].orEmpty())
            }
            // Logout is handed straight to the row, so this screen adds no confirmation step.
            Group { RowItem("退出当前账号", Icons.Outlined.Logout, logout) }
            Text("DRARAVAN · 4.1.6-phone", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 24.dp))
        }
    }
}

@Composable internal fun CoverEditor(model: AppModel, state: AppState, done: () -> Unit) {
    val account = state.account ?: return
    // The editor needs both the profile and its cover map; if either is missing, nothing is drawn.
    val profile = map(account, "profile") ?: return
    val cover = map(profile, "cover") ?: return
    // rememberSaveable seeds the selection once from the saved presetId and keeps it across
    // configuration changes; later changes to the saved cover do not reseed it.
    val preset = rememberSaveable { mutableStateOf(str(cover, "presetId")) }
    // A cropped but unsaved photo lives in the model's profileCoverDraft, so it wins over the
    // saved cover image when choosing what to preview.
    val draft = model.profileCoverDraft.collectAsState().value
    val photo = draft ?: state.profileCoverImage
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // GetContent gives a null uri when the user cancels, and that case is ignored; a real uri is
    // handled in a coroutine that receives busy, error and cropBitmap.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { loadCoverCrop(busy, error, context, it, cropBitmap) } }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        CoverImage(preset.value, photo, Modifier.fillMaxWidth().aspectRatio(3f).clip(RoundedCornerShape(20.dp)))
        Text("选择封面", style = MaterialTheme.typography.titleLarge)
        profileCovers.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { row.forEach { (id, label, resource) ->
                val selected = preset.value == id
                // Tiles cannot be tapped while the app is loading or a pick is being processed;
                // tapping a tile only changes the local selection, not the saved cover.
                Column(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).border(if (selected) 2.dp else 0.5.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp)).clickable(enabled = !state.loading && !busy.value) { preset.value = id }.padding(6.dp)) {
                    Image(painterResource(resource), label, Modifier.fillMaxWidth().aspectRatio(3f), contentScale = ContentScale.Crop); Text(label, Modifier.padding(6.dp))
                }
            } }
        }
        TextButton({ picker.launch("image/*") }, enabled = !state.loading && !busy.value) { Text("上传照片") }
        Text("照片可按3:1调整缩放与位置，保存前在上方预览。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // An empty preset means the uploaded photo is saved instead of a preset cover.
        PrimaryButton({ model.updateProfileCover(preset.value.ifEmpty { null }, if (preset.value.isNotEmpty()) null else photo, done) }, Modifier.fillMaxWidth(), enabled = !busy.value && !state.loading && (preset.value.isNotEmpty() || photo.isNotBlank())) {
            Text(if (state.loading || busy.value) "正在处理…" else "保存封面")
        }
    }
    // The crop dialog is shown while cropBitmap holds a bitmap; both dismiss and confirm clear it
    // and recycle the bitmap.
    cropBitmap.value?.let { bitmap ->
        ProfileCoverCropDialog(bitmap, { cropBitmap.value = null; bitmap.recycle() }) { data ->
            model.profileCoverDraft.value = data; preset.value = ""; cropBitmap.value = null; bitmap.recycle()
        }
    }
}

@Composable internal fun MyQRCode(state: AppState) {
    val context = LocalContext.current
    // When there is no account, an empty uid is passed; whenever fromUID returns null, the
    // fallback text is shown instead of the code.
    val code = FriendCode.fromUID(state.account?.let { str(it, "uid") }.orEmpty())
    // The bitmap is rebuilt only when code changes, so recomposition does not re-encode the QR
    // matrix.
    val qr = remember(code) {
        code?.let {
            // The MARGIN hint asks the encoder for a quiet zone of 4 modules, scaled with the 640
            // by 640 output.
            val matrix = QRCodeWriter().encode(it.url, BarcodeFormat.QR_CODE, 640, 640, mapOf(EncodeHintType.MARGIN to 4))
            // Paint the matrix row by row: black for set modules, white otherwise.
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).apply {
                // 409600 is 640 × 640 pixels; index i maps to x = i % 640 and y = i / 640, so i =
                // 641 reads module (1, 1).
                setPixels(IntArray(409600) { i -> if (matrix[i % 640, i / 640]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }, 0, 640, 0, 0, 640, 640)
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Avatar(state.account?.let { map(it, "profile") }?.let { str(it, "avatarDataUrl") }.orEmpty(), 72)
        Text(state.account?.let { name(it) }.orEmpty(), style = MaterialTheme.typography.titleLarge)
        if (qr != null && code != null) {
            Image(qr.asImageBitmap(), "我的好友二维码", Modifier.widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1f))
            Text("UID ${code.uid}"); Text("扫码添加好友，发送申请后需对方确认。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Sharing sends the friend link as plain text through the system chooser.
            PrimaryButton({ context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code.url), "分享好友链接")) }) { Text("分享") }
            TextButton({ copy(context, code.url) }) { Text("复制链接") }
        } else Text("二维码暂不可用，请刷新账号资料后重试。")
    }
}

@Composable internal fun SupportScreen() {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text("我们随时愿意帮助你", style = MaterialTheme.typography.titleLarge)
        Group {
            RowItem("帮助中心", Icons.Outlined.HelpOutline, { open(context, "https://app.example/support.html") }); SettingsDivider()
            // If starting the mail app throws, for example because no app handles the intent, the
            // address is copied to the clipboard instead.
            RowItem("邮件反馈", Icons.Outlined.Email, { runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app.example"))) }.onFailure { copy(context, "feedback@app.example") } }, "feedback@app.example"); SettingsDivider()
            RowItem("官方社群", Icons.Outlined.Forum, { open(context, "https://t.me/ExampleChat") })
        }
        Text("消息提醒", fontWeight = FontWeight.SemiBold); Text("在“通知与声音”中开启提醒。如果系统禁止通知，请前往系统设置；来电与语音消息还需要麦克风权限。")
        Text("账号与隐私", fontWeight = FontWeight.SemiBold); Text("账号安全、恢复密钥和注销入口位于“账号与安全”。请勿向他人发送密码、验证码或恢复密钥。")
        Text("反馈故障时请描述发生时间和操作步骤，截图先遮挡个人信息。反馈入口不会自动上传聊天记录或日志。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // This version label is a fixed string, separate from the one on the profile screen.
        Text("DRARAVAN 4.1.6-phone (416)", style = MaterialTheme.typography.labelSmall)
    }
}
