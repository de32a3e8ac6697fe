/*
 * Compose screens for finding and adding a friend, listing friend requests and editing a friend's
 * remark. They read from AppState and send actions through AppModel. The add dialog holds a query,
 * the person it found and a per-attempt request key. The query can be typed, scanned by the camera
 * dialog or decoded from a gallery image off the main thread. Each of these sources clears the
 * earlier lookup. Most buttons stay disabled while state.loading is true, so only one model action
 * runs at a time.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.FriendParityPolicy
import cc.draravan.nativeapp.domain.uuid
import cc.draravan.nativeapp.findFriend
import cc.draravan.nativeapp.refreshFriends
import cc.draravan.nativeapp.updateFriendRemark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.viewinterop.AndroidView
import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import org.json.JSONObject

/**
 * Slot lambdas for labels, titles and hints. The RowScope ones have the content-slot type of
 * Button and TextButton, and the plain ones fit title, text or placeholder slots.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
internal val addFriendTitle: @Composable () -> Unit = { Text("添加好友") }
internal val uidOrLinkHint: @Composable () -> Unit = { Text("对方 UID 或好友链接") }
internal val scanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
    Text("扫一扫")
}
internal val searchLabel: @Composable RowScope.() -> Unit = { Text("搜索") }
internal val receivedRequestsTitle: @Composable () -> Unit = { Text("收到的申请") }
internal val sentRequestsTitle: @Composable () -> Unit = { Text("发出的申请") }
internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "刷新好友申请") }
internal val acceptLabel: @Composable RowScope.() -> Unit = { Text("接受") }
internal val rejectLabel: @Composable RowScope.() -> Unit = { Text("拒绝") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("保存") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val remarkTitle: @Composable () -> Unit = { Text("好友备注") }
internal val remarkHint: @Composable () -> Unit = { Text("备注名，最多40字") }

/**
 * Keeps the lookup local to the dialog, and calls the model only to find a person and to send the
 * request. The request key is passed to model.addFriend and is replaced whenever the query
 * changes. Repeated presses for one found person therefore send the same key, and a new query gets
 * a fresh one.
 */
@Composable internal fun AddFriendDialog(model: AppModel, state: AppState, initial: String, dismiss: () -> Unit) {
    var query by remember { mutableStateOf(initial) }; var found by remember { mutableStateOf<JSONObject?>(null) }; var searched by remember { mutableStateOf("") }
    // camera decides whether the scanner dialog is shown. denied is set only when a permission
    // request is refused, and it shows the manual-entry hint.
    var requestKey by remember { mutableStateOf("android-friend-${uuid()}") }; var camera by remember { mutableStateOf(false) }; var denied by remember { mutableStateOf(false) }
    // active becomes false on dispose, so late lookup results are dropped.
    var galleryError by remember { mutableStateOf("") }; var importing by remember { mutableStateOf(false) }; var active by remember { mutableStateOf(true) }
    // uid is empty until a lookup succeeds, and every relation check below compares against it.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val uid = found?.str("uid") ?: ""; val alreadyFriend = state.friends.any { it.str("uid") == uid }
    // incoming is the first pending received request from this uid. alreadySent is true when a
    // pending sent request to the uid exists.
    val incoming = FriendParityPolicy.pending(state.requests).firstOrNull { it.map("peer").str("uid") == uid }; val alreadySent = FriendParityPolicy.pending(state.sentRequests).any { it.map("peer").str("uid") == uid }
    // Covers both directions, so sending is blocked even when only the other side has a pending
    // request.
    val alreadyRelated = FriendParityPolicy.pending(state.requests + state.sentRequests).any { it.map("peer").str("uid") == uid }
    // A null uri means the picker was cancelled, and then nothing happens.
    val image = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) scope.launch {
        // On success the trimmed text replaces the query and resets the lookup, just as typing
        // does. On failure the error message shows, with a fallback when the message is null.
        // importing is cleared in both cases.
        importing = true; galleryError = ""; qrTextFromGallery(context, uri).fold({ query = it.trim(); found = null; searched = ""; requestKey = "android-friend-${uuid()}" }, { galleryError = it.message ?: "没有从相册识别到二维码" }); importing = false } }
    // Granting the permission opens the scanner right away, and refusing it shows the hint.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { camera = it; denied = !it }
    // Lookup results arriving after the dialog is gone are ignored
    DisposableEffect(Unit) { onDispose { active = false } }
    // Tapping outside or pressing back closes the dialog only when nothing is loading. Sending
    // needs a found person who is neither a friend nor in a pending request in either direction.
    AlertDialog({ if (!state.loading) dismiss() }, confirmButton = { TextButton({ model.addFriend(uid, dismiss, requestKey) }, enabled = !state.loading && found != null && !alreadyFriend && !alreadyRelated, modifier = Modifier.testTag("friend-request-submit")) { Text(if (state.loading) "处理中…" else "确认发送申请") } },
        dismissButton = { TextButton(dismiss, enabled = !state.loading) { Text("取消") } }, title = { Text("添加好友") }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Any edit discards the found person and the search marker and creates a new request
            // key.
            DraravanField(query, { query = it; found = null; searched = ""; requestKey = "android-friend-${uuid()}" }, Modifier.fillMaxWidth().testTag("friend-lookup-input"), enabled = !state.loading, placeholder = { Text("UID、@用户名或 app.example/ap?id=UID") }, singleLine = true)
            // The camera opens directly if permission is already granted, and otherwise the
            // permission is requested first. Search captures the query as value. The reply is
            // applied only if the dialog is still shown and both searched and query still equal
            // value. Example: search "123", then type "1234" before the reply arrives; query no
            // longer equals "123", so found stays null.
            Row(verticalAlignment = Alignment.CenterVertically) { TextButton({ if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera = true else permission.launch(Manifest.permission.CAMERA) }, enabled = !state.loading) { Text("扫码") }; TextButton({ val value = query; searched = value; found = null; model.findFriend(value) { result -> if (active && searched == value && query == value) found = result } }, enabled = !state.loading && FriendParityPolicy.locator(query) != null, modifier = Modifier.testTag("friend-lookup-search")) { Text("🔍搜索") } }
            // Disabled while a decode runs, so two imports cannot overlap.
            TextButton({ image.launch("image/*") }, enabled = !state.loading && !importing) { Text(if (importing) "正在识别…" else "从相册识别二维码") }
            if (galleryError.isNotBlank()) Text(galleryError, color = MaterialTheme.colorScheme.error)
            if (denied) Text("未允许相机，可输入UID或粘贴好友链接，也可以再次点击扫一扫授权。", style = MaterialTheme.typography.bodySmall)
            // The found person's card is shown only after a lookup succeeds.
            found?.let { person -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Avatar(person.str("avatarDataUrl"), 52); Column { Text(person.name(), style = MaterialTheme.typography.titleMedium); Text("UID ${person.str("uid")}", style = MaterialTheme.typography.bodySmall) } }
                // Checks run in priority order: being friends first, then an incoming request,
                // then a sent one. Only the last case invites the user to send.
                Text(when { alreadyFriend -> "你们已经是好友"; incoming != null -> "对方已向你发送申请，可在新的朋友中接受"; alreadySent -> "申请已发送，等待对方确认"; else -> "请核对头像、昵称和UID，再发送好友申请。" }, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } })
    // The scanned text closes the scanner and becomes the query. It does not start a search, so
    // the user still has to press search.
    if (camera) FriendScannerDialog({ camera = false }) { scanned -> camera = false; searched = ""; found = null; query = scanned; requestKey = "android-friend-${uuid()}" }
}

/**
 * Shows received or sent requests through a chip toggle, with a manual refresh button.
 */
@Composable internal fun FriendRequestsContent(model: AppModel, state: AppState) {
    var showSent by remember { mutableStateOf(false) }
    // Keyed on the account id, so the lists reload when the signed-in account changes. This
    // includes a change to or from null.
    LaunchedEffect(state.account?.str("id")) { model.refreshFriends() }
    Column(horizontalAlignment = Alignment.Start) { Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(!showSent, { showSent = false }, label = { Text("收到") })
        FilterChip(showSent, { showSent = true }, label = { Text("发出") })
        IconButton(model::refreshFriends, enabled = !state.loading) { Icon(Icons.Filled.Refresh, "刷新") } }
        // showSent chooses between the two lists. The policy filter is not applied here, so
        // answered requests are listed too.
        val rows = if (showSent) state.sentRequests else state.requests
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // An empty list shows a single placeholder row in place of request items.
            if (rows.isEmpty()) item {
                Text(
                    if (showSent) "暂时没有发出的申请" else "暂时没有收到好友申请",
                    Modifier.padding(24.dp)
                )
            }
            // Each request id is used as the item key. Keys must be unique within the list, or
            // LazyColumn fails.
            items(rows, key = { it.str("id") }) { request ->
                val person = request.map("peer"); val pending = FriendParityPolicy.isPending(request)
                ListItem(leadingContent = { Avatar(person.str("avatarDataUrl")) }, headlineContent = { Text(person.name()) },
                    supportingContent = { Text(if (showSent) "等待 ${person.name()} 确认" else (request.str("message").ifBlank { "请求添加你为好友" })) },
                    trailingContent = { when {
                        // Only received pending requests can be answered. Sent pending ones show a
                        // waiting label. Statuses other than accepted and rejected are shown as
                        // their raw value.
                        pending && !showSent -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { TextButton(AcceptFriendAction(model, request), enabled = !state.loading) { Text("同意") }; TextButton(RejectFriendAction(model, request), enabled = !state.loading) { Text("拒绝") } }
                        // A sent request that is still pending only waits for the other side.
                        pending -> Text("待确认", color = MutedText)
                        else -> Text(when (request.str("status")) { "accepted" -> "已同意"; "rejected" -> "已拒绝"; else -> request.str("status") }, color = MutedText)
                    } })
            }
        }
    }
}

/**
 * The remark text is checked locally on every change, and the save button is enabled only while
 * the check passes.
 */
@Composable internal fun FriendRemarkDialog(model: AppModel, state: AppState, friend: JSONObject, dismiss: () -> Unit) {
    // Keyed on the friend's uid, so opening the dialog for another friend starts from that
    // friend's stored remark.
    var remark by remember(friend.str("uid")) { mutableStateOf(friend.str("remark")) }
    // The text counts as valid when FriendParityPolicy.remark does not throw. The raw text is
    // saved, not whatever the policy returns.
    val valid = runCatching { FriendParityPolicy.remark(remark) }.isSuccess
    // Save passes dismiss to the model, which is expected to close the dialog once the update
    // finishes.
    AlertDialog({ if (!state.loading) dismiss() }, confirmButton = { TextButton({ model.updateFriendRemark(friend.str("uid"), remark, dismiss) }, enabled = valid && !state.loading) { Text("保存") } },
        dismissButton = { TextButton(dismiss, enabled = !state.loading) { Text("取消") } }, title = { Text("设置备注") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${friend.name()} · UID ${friend.str("uid")}")
            DraravanField(remark, { remark = it }, enabled = !state.loading, placeholder = { Text("备注") }, singleLine = true)
            Text("仅自己可见。清空后恢复显示对方昵称。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } })
}

// Reads the QR text of a picked image off the main thread; an image without one is a failure.
private suspend fun qrTextFromGallery(context: Context, uri: Uri): Result<String> = runCatching {
    // A null decode result becomes an error. Both that error and any exception from decoding come
    // back as Result.failure.
    withContext(Dispatchers.IO) { decodeGalleryQr(context, uri) } ?: error("没有从相册识别到二维码")
}

// The back camera's preview; the first QR text read is handed to [scanned].
@Composable
private fun FriendScannerDialog(dismiss: () -> Unit, scanned: (String) -> Unit) {
    // Holds the scanner's failure text, which the dialog shows under the preview.
    var failure by remember { mutableStateOf("") }
    // Created once per dialog. Its callbacks are the ones captured at that first composition.
    val scanner = remember { FriendCameraScanner(scanned) { failure = it } }
    // Closes the scanner when the dialog leaves composition, including when a scan or cancel
    // dismisses it.
    DisposableEffect(scanner) { onDispose { scanner.close() } }
    AlertDialog(dismiss, confirmButton = { TextButton(dismiss) { Text("取消") } }, title = { Text("扫码") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The SurfaceView is handed to the scanner as soon as it is created, and the preview
            // is kept square.
            AndroidView({ SurfaceView(it).also(scanner::attach) }, Modifier.fillMaxWidth().aspectRatio(1f))
            if (failure.isNotBlank()) Text(failure, color = MaterialTheme.colorScheme.error)
        }
    })
}

