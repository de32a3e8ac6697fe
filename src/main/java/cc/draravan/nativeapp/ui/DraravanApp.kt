/*
 * Chooses what the signed-in or signed-out user sees and wires every screen to one AppModel. The
 * root reads the model's state and appearance flows, then picks sign-in, profile setup or the
 * signed-in shell, with the call screen and error dialog layered on top. Inside the shell, a
 * saveable route string selects a full-screen route or, when blank, the tab scaffold. The chosen
 * group or friend lives in shared MutableState holders that every move updates through navigate.
 * The tabs and settings screens read AppState and call AppModel methods, and each dialog is shown
 * while its nullable or non-empty state holder is set and closes by clearing it.
 */
package cc.draravan.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.blockContact
import cc.draravan.nativeapp.cancelClosure
import cc.draravan.nativeapp.confirmTwoFactor
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.disableTwoFactor
import cc.draravan.nativeapp.dismissSecuritySetup
import cc.draravan.nativeapp.domain.ChatNotificationTarget
import cc.draravan.nativeapp.domain.ContactListIndex
import cc.draravan.nativeapp.domain.ConversationListIndex
import cc.draravan.nativeapp.domain.ConversationPreferences
import cc.draravan.nativeapp.domain.ConversationRow
import cc.draravan.nativeapp.domain.DepositPolicy
import cc.draravan.nativeapp.domain.FriendCode
import cc.draravan.nativeapp.domain.LegalDocuments
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.loadAccountTools
import cc.draravan.nativeapp.requestClosure
import cc.draravan.nativeapp.setupTwoFactor
import cc.draravan.nativeapp.updateNotifications
import cc.draravan.nativeapp.updateReceipts
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private typealias Labels = DraravanAppLabels

/**
 * The root: signed out it shows sign-in, on first run the profile setup, and afterwards the tabs
 * with the routes they open. The call screen sits over everything while a call exists.
 */
@Composable
fun DraravanApp(model: AppModel, incomingLink: String, incomingNotification: ChatNotificationTarget?) {
    // Every new AppState emitted by the model recomposes the whole tree from this snapshot, so the
    // screens below never hold their own copy of account, lists or flags.
    val state by model.state.collectAsState()
    val appearance by model.appearance.collectAsState()
    // "system" follows the device; any other value is light unless it is "dark".
    DraravanTheme(if (appearance == "system") isSystemInDarkTheme() else appearance == "dark") {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val account = state.account
            when {
                // With no account the sign-in screen also receives the incoming link.
                account == null -> AccountParityAuthScreen(model, state, incomingLink)
                // optBoolean yields false when the key is absent, so an account object without the
                // flag goes straight to the signed-in app.
                account.optBoolean("profileSetupRequired") -> ProfileSetupScreen(model, state)
                else -> SignedInApp(model, state, appearance, incomingLink, incomingNotification)
            }
            // Composed after the chosen screen inside the Surface's box, so the call screen stacks
            // above it rather than replacing it; the screen underneath keeps its state.
            if (state.call != null) NativeCallScreen(model, state)
            // A failed action is told once, over whatever screen is up.
            if (state.error.isNotBlank()) AlertDialog(
                onDismissRequest = model::dismissError,
                text = { Text(state.error) },
                confirmButton = { TextButton(model::dismissError, content = Labels.gotItLabel) },
            )
        }
    }
}

@Composable
private fun SignedInApp(model: AppModel, state: AppState, appearance: String, incomingLink: String, incomingNotification: ChatNotificationTarget?) {
    // A blank route shows the tabs; any other route covers them until back is pressed.
    val route = rememberSaveable { mutableStateOf("") }
    // Saveable, so the selected tab survives configuration changes; "chats" is also what the tab
    // switch falls back to for any unknown id.
    val tab = rememberSaveable { mutableStateOf("chats") }
    // The chat targets use plain remember because the default saver cannot put a JSONObject into a
    // Bundle; unlike route and tab, they do not survive recreation.
    val peer = remember { mutableStateOf<JSONObject?>(null) }
    val group = remember { mutableStateOf<JSONObject?>(null) }
    val meetingLink = rememberSaveable { mutableStateOf("") }
    val friendLink = remember { mutableStateOf<String?>(null) }
    val focus = LocalFocusManager.current
    val projection by model.listProjection.collectAsState()
    // Contact and conversation indexes are taken for the current account id from the shared
    // projection.
    val lists = projection.forAccount(str(state.account, "id"))
    // Every move in this shell goes through navigate, so the keyboard is closed and the chat
    // targets are pruned the same way whatever starts the move.
    val go: (String) -> Unit = { navigate(focus, model, group, peer, route, it) }
    // A message found for a notification opens its group, or the friend it came from.
    val openMessage: (NativeMessage, List<JSONObject>) -> Unit = { message, groups ->
        val groupId = message.conversationKey.removePrefix("group:")
        if (message.conversationKey.startsWith("group:")) {
            // If the group is no longer in the list, nothing happens and the current route stays.
            groups.firstOrNull { str(it, "id") == groupId }?.let { group.value = it; peer.value = null; go("group") }
        } else {
            // The current friends are read from model.state.value rather than the captured state,
            // because this callback can run later from resolveNotification after the captured
            // snapshot is stale.
            model.state.value.friends.firstOrNull { str(it, "uid") == message.peerUid }?.let { peer.value = it; go("conversation") }
        }
    }
    // A friend link opens the add-friend dialog; any other link is a meeting invitation.
    LaunchedEffect(incomingLink) {
        // An empty link, which includes the initial value, does nothing, so this effect only acts
        // when a real link arrives.
        if (incomingLink.isBlank()) return@LaunchedEffect
        if (FriendCode.parse(incomingLink) != null) friendLink.value = incomingLink
        else { meetingLink.value = incomingLink; go("meeting") }
    }
    // Keyed on the target object, so each new notification target restarts resolution; openMessage
    // does the navigation once a message is found.
    LaunchedEffect(incomingNotification) { incomingNotification?.let { model.resolveNotification(it, openMessage) } }
    // The running-audio notification asks for the meeting room.
    LaunchedEffect(state.meetingNavigationRequest) { if (state.meetingNavigationRequest > 0) go("meeting") }
    // Only enabled while a route covers the tabs; on the tabs themselves system back falls through
    // to the activity.
    BackHandler(route.value.isNotEmpty()) { go("") }
    val back = { go("") }
    when (route.value) {
        "conversation", "group" -> ConversationScreen(model, state, peer.value, group.value, back)
        // A group picked in the list shows its profile; the profile's "进入群聊" opens the chat.
        "groups" -> GroupToolsScreen(model, state, group.value, { if (group.value == null) group.value = it else { peer.value = null; go("group") } }, back)
        "meeting" -> RouteFrame("会议", back) { MeetingScreen(model, state, meetingLink.value) }
        "edit" -> RouteFrame("编辑资料", back) { AccountParityProfileEditor(model, state) }
        "cover" -> RouteFrame("个人封面", back) { CoverEditor(model, state, back) }
        "qrcode" -> RouteFrame("我的二维码", back) { MyQRCode(state) }
        "support" -> RouteFrame("帮助与反馈", back) { SupportScreen() }
        "legal" -> RouteFrame("协议与隐私", back) { LegalScreen() }
        "appearance" -> RouteFrame("外观与交互", back) { AppearanceScreen(model, appearance) }
        "notifications" -> RouteFrame("通知与声音", back) { NotificationScreen(model, state) }
        "privacy" -> RouteFrame("隐私", back) { PrivacyScreen(model, state) }
        "security" -> RouteFrame("账号与安全", back) { SecurityScreen(model, state) }
        "blocks" -> RouteFrame("黑名单", back) { BlocksScreen(model, state) }
        "subscription" -> RouteFrame("订阅", back) { AndroidPlansScreen(state) }
        "wallet" -> RouteFrame("钱包", back) { WalletScreen(model, state) }
        else -> Tabs(model, state, appearance, tab, lists.contacts, lists.conversations, projection.accountId.isNotBlank(), group, peer, route, go)
    }
    // Closing the dialog clears the link, which removes the dialog on the next composition.
    friendLink.value?.let { AddFriendDialog(model, state, it) { friendLink.value = null } }
    // Tapping the banner goes through the same resolution and navigation as a system notification.
    ForegroundMessageBanner(state) { model.resolveNotification(it, openMessage) }
    // An action's outcome is told once, over whatever route is up, and cleared when dismissed.
    if (state.notice.isNotBlank()) AlertDialog(
        onDismissRequest = model::dismissNotice,
        text = { Text(state.notice) },
        confirmButton = { TextButton(model::dismissNotice, content = Labels.gotItLabel) },
    )
}

/** Moves to [target] with the keyboard closed; a chat route keeps only its own chat target. */
internal fun navigate(
    focus: FocusManager,
    model: AppModel,
    group: MutableState<JSONObject?>,
    peer: MutableState<JSONObject?>,
    route: MutableState<String>,
    target: String,
) {
    // Focus is cleared first so the soft keyboard from the screen being left closes before the new
    // route appears.
    focus.clearFocus()
    // Each chat target is kept only for its own route; for example, target "group" keeps group and
    // clears peer, while "" or any settings route clears both.
    if (target != "group") group.value = null
    if (target != "conversation") peer.value = null
    // The same call the root error dialog uses to dismiss, so an error still pending from the
    // previous route is dropped on every move.
    model.dismissError()
    route.value = target
}

/** The group or friend a conversation row stands for, or null once it is gone from the lists. */
internal fun currentTarget(isGroup: Boolean, state: AppState, item: ConversationRow): JSONObject? =
    if (isGroup) state.groups.firstOrNull { str(it, "id") == item.targetId }
    else state.friends.firstOrNull { str(it, "uid") == item.targetId }

/**
 * Route screens replace the tab scaffold and so get no inset padding from it; statusBarsPadding
 * keeps the title row below the status bar.
 */
@Composable
private fun RouteFrame(title: String, back: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(DraravanIcons.Back, "返回") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        // The weight gives the route content all the height left under the title row.
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun Tabs(
    model: AppModel,
    state: AppState,
    appearance: String,
    tab: MutableState<String>,
    contacts: ContactListIndex,
    conversations: ConversationListIndex,
    ready: Boolean,
    group: MutableState<JSONObject?>,
    peer: MutableState<JSONObject?>,
    route: MutableState<String>,
    go: (String) -> Unit,
) {
    // Each entry holds the id that tab.value stores, the bar label and the icon; the ids must
    // match the branches of the when below.
    val tabs = listOf(
        Triple("chats", "聊天", DraravanIcons.Chat), Triple("contacts", "通讯录", DraravanIcons.Contacts),
        Triple("feed", "动态", DraravanIcons.Feed), Triple("ai", "AI", DraravanIcons.AI), Triple("me", "我", DraravanIcons.Profile),
    )
    // The scroll states are remembered above the when, so switching tabs and back keeps the
    // profile and contact positions for as long as the tab scaffold stays composed.
    val profileScroll = rememberScrollState()
    val contactScroll = rememberLazyListState()
    val glass by model.glassEnabled.collectAsState()
    Scaffold(bottomBar = {
        NavigationBar(if (glass) Modifier.draravanGlass() else Modifier, if (glass) Color.Transparent else NavigationBarDefaults.containerColor) {
            tabs.forEach { (id, label, icon) ->
                NavigationBarItem(tab.value == id, { tab.value = id }, { Icon(icon, null) }, label = { Text(label) })
            }
        }
    }) { padding ->
        CompositionLocalProvider(LocalRootBottomSpace provides padding.calculateBottomPadding()) {
            Column(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
                // The else branch covers "chats" as well as any unknown tab id.
                when (tab.value) {
                    "contacts" -> ContactsParityPanel(model, state, contacts, ready, contactScroll, { uid ->
                        state.friends.firstOrNull { str(it, "uid") == uid }?.let { peer.value = it; go("conversation") }
                    }) { group.value = it; go("group") }
                    "feed" -> FeedTab(model, state)
                    "ai" -> AIWorkspaceScreen(model, state)
                    "me" -> ProfileScreen(model, state, appearance, profileScroll, go, LogoutAction(model))
                    else -> ChatsTab(model, state, conversations, group, peer, route, go)
                }
            }
        }
    }
}

@Composable
private fun ChatsTab(
    model: AppModel,
    state: AppState,
    conversations: ConversationListIndex,
    group: MutableState<JSONObject?>,
    peer: MutableState<JSONObject?>,
    route: MutableState<String>,
    go: (String) -> Unit,
) {
    val query = rememberSaveable { mutableStateOf("") }
    // Null means no dialog; otherwise the pair's second value is the object to delete, and the
    // Boolean is not read by the dialog.
    val deleteTarget = remember { mutableStateOf<Pair<Boolean, JSONObject?>?>(null) }
    val focus = LocalFocusManager.current
    val account = str(state.account, "id")
    val pins by model.conversationPreferences.revision.collectAsState()
    // Pinned keys are read from the model, not from the revision value; the revision only serves
    // as a key, so a bump recomputes the set, as does a change of account or conversation list.
    val pinned = remember(account, conversations, pins) { model.conversationPreferences.pinned(account) }
    // The search query filters first, then the "all" selection is applied with the pinned set.
    val visible = ConversationPreferences.select(conversations.search(query.value), "all", pinned)
    // Builds one row renderer shared by all items, carrying the holders it needs to open chats and
    // ask for deletion.
    val row = ConversationRowContent(visible, state, group, peer, focus, model, route, pinned, deleteTarget)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            DraravanField(
                query.value, { query.value = it }, Modifier.weight(1f).testTag("chat-search"),
                placeholder = { Text("搜索") }, leading = { Icon(DraravanIcons.Search, null) }, singleLine = true,
                trailing = if (query.value.isEmpty()) null else { { IconButton({ query.value = "" }, content = Labels.clearSearchIcon) } },
            )
            IconButton({ go("groups") }) { Icon(DraravanIcons.Add, "群组") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Items are keyed by the row key, so a row keeps its item state when pins or new
            // messages reorder the list.
            items(visible.size, key = { visible[it].key }) { row(this, it) }
        }
    }
    deleteTarget.value?.let { (_, target) ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            text = Labels.deleteConversationText,
            confirmButton = {
                TextButton({ target?.let { model.deleteConversation(str(it, "uid")) }; deleteTarget.value = null }, content = Labels.deleteConversationLabel)
            },
            dismissButton = { TextButton({ deleteTarget.value = null }, content = Labels.deleteConversationCancelLabel) },
        )
    }
}

@Composable
private fun FeedTab(model: AppModel, state: AppState) {
    // Seeded from the model's feed mode but kept locally and saved, so chip choices survive
    // recreation without writing back to the state.
    val mode = rememberSaveable { mutableStateOf(state.feedMode) }
    val moderating = remember { mutableStateOf<JSONObject?>(null) }
    val deleting = remember { mutableStateOf<JSONObject?>(null) }
    val preview = remember { mutableStateOf<String?>(null) }
    val composing = remember { mutableStateOf(false) }
    // Runs on first composition and on every chip change, reloading that mode's posts.
    LaunchedEffect(mode.value) { model.loadFeed(mode.value) }
    // "x" reads its own post list; every other mode shares state.posts.
    val posts = if (mode.value == "x") state.xPosts else state.posts
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf("recommended" to "推荐", "latest" to "最新", "x" to "X").forEach { (id, label) ->
                FilterChip(mode.value == id, { mode.value = id }, { Text(label) })
            }
            // An empty weighted box pushes the compose button to the end of the row.
            Box(Modifier.weight(1f))
            IconButton({ composing.value = true }) { Icon(DraravanIcons.Edit, "发布动态") }
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { CommunityPromotionSlot(model, state.community, str(state.account, "id")) }
            // With no posts, one placeholder row shows loading while a load runs, otherwise the
            // empty text.
            if (posts.isEmpty()) item(content = if (state.feedLoading) Labels.feedLoadingItem else Labels.feedEmptyItem)
            // Posts are keyed by their id and given a content type, so updates reuse matching item
            // compositions.
            items(posts.size, FeedItemKey({ str(it, "id") }, posts), FeedItemContentType(FeedItemNoContentType, posts)) {
                FeedPostItem(posts, it, model, state, mode, moderating, deleting, preview)
            }
        }
    }
    // Closing the review only hides it; a completed review also reloads the feed for the current
    // mode.
    moderating.value?.let { post ->
        CommunityReviewDialog(model, str(post, "id"), false, { moderating.value = null }) { moderating.value = null; model.loadFeed(mode.value) }
    }
    deleting.value?.let { post ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = Labels.deletePostTitle,
            text = Labels.deletePostText,
            confirmButton = { TextButton({ model.deletePost(post); deleting.value = null }, content = Labels.deletePostLabel) },
            dismissButton = { TextButton({ deleting.value = null }, content = Labels.deletePostCancelLabel) },
        )
    }
    preview.value?.let { image ->
        Dialog({ preview.value = null }) {
            // Tapping the image or outside it clears preview, which closes the dialog.
            AsyncImage(image, "动态图片", Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { preview.value = null })
        }
    }
    if (composing.value) FeedComposer(model, state) { composing.value = false }
}

@Composable
private fun FeedComposer(model: AppModel, state: AppState, close: () -> Unit) {
    val text = rememberSaveable { mutableStateOf("") }
    // The picked image is kept as the string readImage returns and is given straight to
    // AsyncImage; unlike the text, it is not saved across recreation.
    val image = remember { mutableStateOf("") }
    val imageError = remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled pick gives a null uri and does nothing. The file is read on the IO dispatcher
    // and a failure's message opens the error dialog; a failure with no message leaves imageError
    // empty, so no dialog is shown.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { scope.launch { runCatching { withContext(Dispatchers.IO) { readImage(context, it) } }.onSuccess { image.value = it }.onFailure { imageError.value = it.message.orEmpty() } } }
    }
    AlertDialog(
        onDismissRequest = close,
        title = Labels.composerTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DraravanField(text.value, { text.value = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("feed-composer"), !state.loading, placeholder = Labels.composerPlaceholder)
                // Either the add button or the preview with its remove button is shown, depending
                // on whether an image string is held.
                if (image.value.isBlank()) TextButton({ picker.launch("image/*") }, enabled = !state.loading, content = Labels.addImageLabel)
                else {
                    AsyncImage(image.value, null, Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(RoundedCornerShape(12.dp)))
                    TextButton({ image.value = "" }, enabled = !state.loading, content = Labels.removeImageLabel)
                }
            }
        },
        confirmButton = { TextButton({ model.publishPost(text.value.trim(), image.value, close) }, enabled = !state.loading && text.value.isNotBlank(), content = Labels.publishLabel) },
        dismissButton = { TextButton(close, content = Labels.composerCancelLabel) },
    )
    // Shown on top of the composer and cleared by either dismissal.
    if (imageError.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { imageError.value = "" },
            title = Labels.imageErrorTitle,
            text = { Text(imageError.value) },
            confirmButton = { TextButton({ imageError.value = "" }, content = Labels.imageErrorOkLabel) },
        )
    }
}

@Composable
private fun LegalScreen() {
    val context = LocalContext.current
    // The asset is read once when the screen enters composition; runCatching keeps a failure as a
    // Result, so its message can be shown instead of crashing.
    val documents = remember { runCatching { LegalDocuments.decode(context.assets.open(LegalDocuments.assetName).bufferedReader().use { it.readText() }) } }
    // The first document key is selected initially; the buttons below switch between two fixed
    // keys.
    val selected = rememberSaveable { mutableStateOf(LegalDocuments.documentKeys.first()) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = Labels.agreementsIntroItem)
        item {
            Row {
                TextButton({ selected.value = "serviceAgreement" }, content = Labels.serviceAgreementLabel)
                TextButton({ selected.value = "privacyPolicy" }, content = Labels.privacyPolicyLabel)
            }
        }
        val bundle = documents.getOrNull()
        if (bundle == null) item { Text(documents.exceptionOrNull()?.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
        else {
            // Looks up the selected document object in the decoded bundle by key.
            val document = bundle.map(selected.value)
            val sections = document.list("sections")
            // Falls back to 0 when the baseline is missing, which puts the heading before the
            // first section. With a count of 3 and 5 sections, the heading sits between indexes 2
            // and 3; a count at or above the section count never shows it.
            val core = document.map("sourceBaseline")?.optInt("coreSectionCount") ?: 0
            item {
                Text(document.str("title"), style = MaterialTheme.typography.headlineSmall)
                Text("${document.str("version")} · ${document.str("effectiveDate")}", color = MutedText)
                Text(document.str("reviewNotice"), color = MutedText)
            }
            sections.forEachIndexed { index, section ->
                // The sections after the core ones are the appendix and the version records.
                if (index == core) { item(content = Labels.changelogSpacerItem); item(content = Labels.changelogHeadingItem) }
                item {
                    Text(section.str("title"), fontWeight = FontWeight.SemiBold)
                    val paragraphs = section.getJSONArray("paragraphs")
                    (0 until paragraphs.length()).forEach { Text(paragraphs.getString(it)) }
                }
            }
        }
    }
}

/**
 * Scroll is applied before padding, so the 16dp padding scrolls with the content instead of
 * staying fixed around it.
 */
@Composable
private fun SettingsColumn(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { content() }

/**
 * Repeats the current notice inside the settings page, alongside the dialog that SignedInApp
 * raises for the same notice.
 */
@Composable
private fun Outcome(state: AppState) {
    if (state.notice.isNotBlank()) Text(state.notice, color = MaterialTheme.colorScheme.primary)
}

/**
 * Both the whole row and its radio button set the appearance, so tapping the label works too; the
 * selected value comes from the root's collected appearance.
 */
@Composable
private fun AppearanceScreen(model: AppModel, appearance: String) = SettingsColumn {
    val glass by model.glassEnabled.collectAsState()
    Group {
        listOf("system" to "跟随系统", "light" to "白天", "dark" to "暗黑").forEach { (value, label) ->
            Row(Modifier.fillMaxWidth().selectable(appearance == value) { model.setAppearance(value) }.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(appearance == value, { model.setAppearance(value) })
                Text(label)
            }
        }
    }
    // The switch is always enabled and writes the glass flag straight to the model, which the tab
    // bar also collects.
    Group { SettingSwitch("玻璃效果", "导航与浮层使用半透明玻璃质感", glass, true) { model.setGlassEnabled(it) } }
}

@Composable
private fun NotificationScreen(model: AppModel, state: AppState) = SettingsColumn {
    // Loads the account tools each time the screen opens, which supplies the preferences read
    // below.
    LaunchedEffect(Unit) { model.loadAccountTools() }
    val preferences = state.notificationPreferences
    // Each switch sends the whole preference set with one value changed.
    Group {
        listOf("enabled" to "接收推送", "messages" to "新消息提醒").forEachIndexed { index, (key, label) ->
            if (index > 0) SettingsDivider()
            // The preferences are copied through their JSON text so put changes the copy, not the
            // object held in state; a missing key reads as on.
            SettingSwitch(label, "", preferences.optBoolean(key, true), !state.loading) { model.updateNotifications(JSONObject(preferences.toString()).put(key, it)) }
        }
    }
    FeedbackSettings()
    Outcome(state)
}

@Composable
private fun PrivacyScreen(model: AppModel, state: AppState) = SettingsColumn {
    val account = str(state.account, "id")
    val scope = rememberCoroutineScope()
    // All four holders are keyed by account, so a different account starts again, not ready and
    // with no notice.
    val ready = remember(account) { mutableStateOf(false) }
    val saving = remember(account) { mutableStateOf(false) }
    val shared = remember(account) { mutableStateOf(true) }
    val notice = remember(account) { mutableStateOf("") }
    // The switch stays disabled until the stored typing-status choice has been read.
    LaunchedEffect(account) {
        // A failed load only records the message; ready stays false, so the switch stays disabled.
        with(LoadDraftActivityPreference(model, account)) { invoke() }.onSuccess { shared.value = it; ready.value = true }.onFailure { notice.value = it.message.orEmpty() }
    }
    // Built once per account; the handler uses ready, saving, shared and notice to save changes
    // and report failures.
    val change = remember(account) { SaveActivityPreferenceOnChange(scope, ready, saving, model, account, shared, notice) }
    Group {
        // Compared with != false so a missing preferences map counts as on; for example, a null
        // map gives null != false, which is true.
        SettingSwitch("已读回执", "关闭后对方看不到你是否已读", map(state.account, "preferences")?.optBoolean("chatReadReceiptsEnabled", true) != false, !state.loading) { model.updateReceipts(it) }
        SettingsDivider()
        // Disabled until the stored choice is loaded and while a save is in flight, so a second
        // toggle cannot start before the first finishes.
        SettingSwitch("输入状态", "聊天时让对方看到你正在输入或录音", shared.value, ready.value && !saving.value, change)
    }
    if (notice.value.isNotBlank()) Text(notice.value, color = MaterialTheme.colorScheme.error)
    Outcome(state)
}

@Composable
private fun SecurityScreen(model: AppModel, state: AppState) = SettingsColumn {
    LaunchedEffect(Unit) { model.loadAccountTools() }
    val current = rememberSaveable { mutableStateOf("") }
    val next = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val phrase = rememberSaveable { mutableStateOf("") }
    val security = state.security
    Text("邮箱 ${security.str("email")}", color = MutedText)
    DraravanField(current.value, { current.value = it }, Modifier.fillMaxWidth().testTag("security-current-password"), !state.loading, label = { Text("当前密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    Text("修改密码", style = MaterialTheme.typography.titleMedium)
    DraravanField(next.value, { next.value = it }, Modifier.fillMaxWidth().testTag("security-new-password"), !state.loading, label = { Text("新密码（至少8位）") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    // The 8-character minimum matches the field label; both password fields are cleared only
    // through the success callback.
    PrimaryButton({ model.changePassword(current.value, next.value) { current.value = ""; next.value = "" } }, Modifier.fillMaxWidth(), !state.loading && current.value.isNotEmpty() && next.value.length >= 8) { Text("修改密码") }
    Text("两步验证", style = MaterialTheme.typography.titleMedium)
    val setup = state.securitySetup
    // Keeps letters and digits, capped at 10 characters; for example, "12 34-56" becomes "123456".
    DraravanField(code.value, { code.value = it.filter(Char::isLetterOrDigit).take(10) }, Modifier.fillMaxWidth(), !state.loading, label = { Text("验证器代码") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    // The branch order matters: a setup result with backup codes wins, then a pending setup, then
    // the enabled state; a pending setup therefore hides the disable button.
    when {
        setup != null && setup.has("backupCodes") -> {
            // JSONArray.join wraps string elements in quotes, so they are stripped; for example,
            // ["ab","cd"] joins to "ab" "cd" with quotes and shows as ab cd.
            Text("请保存备用码：" + setup.getJSONArray("backupCodes").join(" ").replace("\"", ""))
            TextButton({ model.dismissSecuritySetup() }) { Text("完成") }
        }
        setup != null -> {
            Text("在验证器中添加密钥：${setup.str("secret")}")
            // The code field is cleared right after the call, whether or not confirmation
            // succeeds.
            PrimaryButton({ model.confirmTwoFactor(code.value); code.value = "" }, Modifier.fillMaxWidth(), !state.loading && code.value.isNotBlank()) { Text("确认开启") }
        }
        // Disabling needs both the current password and a code, and the code is cleared only on
        // success.
        security.optBoolean("totpEnabled") ->
            TextButton({ model.disableTwoFactor(current.value, code.value) { code.value = "" } }, enabled = !state.loading && current.value.isNotEmpty() && code.value.isNotBlank()) { Text("关闭两步验证") }
        else -> TextButton({ model.setupTwoFactor(current.value) }, enabled = !state.loading && current.value.isNotEmpty()) { Text("开启两步验证") }
    }
    Text("注销账号", style = MaterialTheme.typography.titleMedium)
    // A pending closure replaces the phrase entry with its effective time and a cancel button.
    if (state.closure.optBoolean("requested")) {
        Text("注销将于 ${state.closure.str("effectiveAt")} 生效", color = MaterialTheme.colorScheme.error)
        TextButton({ model.cancelClosure() }, enabled = !state.loading) { Text("取消注销申请") }
    } else {
        DraravanField(phrase.value, { phrase.value = it }, Modifier.fillMaxWidth(), !state.loading, label = { Text("输入“确认注销”") }, singleLine = true)
        // The request sends the current password from the field above together with the typed
        // phrase; the phrase is cleared on success.
        TextButton({ model.requestClosure(current.value, phrase.value) { phrase.value = "" } }, enabled = !state.loading && current.value.isNotEmpty() && phrase.value.isNotBlank()) {
            Text("申请注销", color = MaterialTheme.colorScheme.error)
        }
    }
    Outcome(state)
}

@Composable
private fun BlocksScreen(model: AppModel, state: AppState) = SettingsColumn {
    LaunchedEffect(Unit) { model.loadAccountTools() }
    if (state.blocks.isEmpty()) Text("黑名单为空", color = MutedText)
    state.blocks.forEach { block ->
        val blocked = block.optJSONObject("peer") ?: block.optJSONObject("account") ?: block
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Avatar(map(blocked, "profile").str("avatarDataUrl"))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(name(blocked))
                Text("UID ${str(blocked, "uid")}", color = MutedText, style = MaterialTheme.typography.bodySmall)
            }
            // Calls blockContact with false for this uid, which removes the entry from the
            // blacklist.
            TextButton({ model.blockContact(str(blocked, "uid"), false) }, enabled = !state.loading) { Text("移出黑名单") }
        }
    }
    Outcome(state)
}

@Composable
private fun WalletScreen(model: AppModel, state: AppState) = SettingsColumn {
    // Reloads the wallet each time the screen opens.
    LaunchedEffect(Unit) { model.loadWallet() }
    val amount = rememberSaveable { mutableStateOf("") }
    val ledger = state.ledger
    // Falls back to an empty object so DepositPolicy always gets a non-null deposit.
    val deposit = state.deposits.map("deposit") ?: JSONObject()
    // The balance is shown in atomic units, defaulting to "0", with decimals defaulting to 6, and
    // is not converted to a decimal amount.
    Text("余额 ${ledger.str("balanceAtomic", "0")}（最小单位，${ledger.optInt("decimals", 6)} 位小数）${ledger.str("currency")}", style = MaterialTheme.typography.titleMedium)
    ledger.list("entries").forEach { Text("${it.str("createdAt")}  ${it.str("type")}  ${it.str("amountAtomic")}") }
    Text("充值", style = MaterialTheme.typography.titleMedium)
    if (!DepositPolicy.available(deposit)) Text("充值到账通道尚未就绪，请勿转账", color = MaterialTheme.colorScheme.error)
    DraravanField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), !state.loading, label = { Text("金额") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    // Creating an order needs a non-blank amount and an available deposit channel, the same check
    // that shows the warning above.
    PrimaryButton({ model.createDeposit(amount.value) }, Modifier.fillMaxWidth(), !state.loading && amount.value.isNotBlank() && DepositPolicy.available(deposit)) { Text("创建充值订单") }
    state.deposits.list("orders").forEach { order ->
        val selected = state.selectedOrder?.str("id") == order.str("id")
        Column(Modifier.fillMaxWidth().clickable { model.selectOrder(order) }.padding(vertical = 6.dp)) {
            Text("${order.str("status")} · ${DepositPolicy.exactAmount(order)}", fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            // Network, address and expiry appear only for the selected order and only when
            // DepositPolicy says it can be paid.
            if (selected && DepositPolicy.canPay(order)) Text("${order.str("network")} ${order.str("depositAddress")}  ${order.str("expiresAt")}", color = MutedText)
        }
    }
    Outcome(state)
}
