/*
 * Builds the contacts screen in Compose, switching between a searchable, sectioned friend list and
 * a recent-calls panel, with bottom sheets for friend requests and groups and dialogs for remarks
 * and adding friends. Friend rows come from the passed ContactListIndex: the query's results are
 * grouped into sections, and each section emits a header and then its rows into one LazyColumn,
 * whose item order the side-index scroll relies on. Tab and query use rememberSaveable so they
 * outlive recreation, while sheet flags and dialog targets reset. Changing tab or account makes
 * AppModel refresh only the data the visible tab needs.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ContactListIndex
import cc.draravan.nativeapp.domain.ContactRow
import cc.draravan.nativeapp.domain.ContactSection
import cc.draravan.nativeapp.domain.FriendParityPolicy
import cc.draravan.nativeapp.refreshCallHistory
import cc.draravan.nativeapp.refreshFriends
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContactsParityPanel(
    model: AppModel,
    state: AppState,
    index: ContactListIndex,
    ready: Boolean,
    scroll: LazyListState,
    onOpen: (String) -> Unit,
    onGroup: (JSONObject) -> Unit
) {
    var recent by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var requestsSheet by remember { mutableStateOf(false) }
    var groupsSheet by remember { mutableStateOf(false) }
    // The row whose remark dialog is open, with null meaning closed; it is resolved against
    // state.friends below, so only the uid is used.
    val remarkFriend = remember { mutableStateOf<ContactRow?>(null) }
    // Carries the uid across the permission request, because the launcher callback only receives
    // the grant result; an empty string means nothing is waiting.
    val dialTarget = remember { mutableStateOf("") }
    // Null keeps the add-friend dialog closed, a blank string opens it with no preset uid, and a
    // call-history uid opens it prefilled.
    val pendingFriendUid = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Dials the remembered target once the microphone permission has been granted.
    val call = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val uid = dialTarget.value
        // Cleared before dialing, so a later grant from another request cannot dial a stale
        // target.
        dialTarget.value = ""
        if (granted && uid.isNotBlank()) model.dial(uid)
    }
    // Read from the account so that signing in as someone else changes this key and restarts the
    // refresh effect below.
    val uid = state.account?.let { str(it, "id") }
    // Runs on first composition and again whenever the tab or the account changes, loading only
    // the list that is about to show.
    LaunchedEffect(recent, uid) {
        if (recent) model.refreshCallHistory() else model.refreshFriends()
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilterChip(
                selected = !recent,
                onClick = { recent = false },
                label = {
                    Icon(Icons.Outlined.People, contentDescription = null, modifier = Modifier.padding(horizontal = 8.dp).size(18.dp))
                }
            )
            FilterChip(
                selected = recent,
                onClick = { recent = true },
                label = {
                    Icon(Icons.Outlined.AccessTime, contentDescription = null, modifier = Modifier.padding(horizontal = 8.dp).size(18.dp))
                }
            )
            Box(Modifier.weight(1f))
            // An empty string rather than null opens AddFriendDialog without a preset uid.
            IconButton({ pendingFriendUid.value = "" }) { Icon(Icons.Outlined.PersonAdd, "添加好友") }
        }
        if (recent) {
            // The dial callback calls straight through if RECORD_AUDIO is already granted;
            // otherwise it stores the target and asks for the permission, and the launcher
            // callback finishes the dial.
            RecentCallsPanel(state.callHistory, state.callHistoryFailed, state.callHistoryLoaded, { model.refreshCallHistory() }, { target ->
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    model.dial(target)
                } else {
                    dialTarget.value = target
                    call.launch(Manifest.permission.RECORD_AUDIO)
                }
            }, { target ->
                if (state.friends.any { str(it, "uid") == target }) {
                    onOpen(target)
                } else {
                    pendingFriendUid.value = target
                }
            }, Modifier.weight(1f))
            // Leaves only the Column lambda, so the recent panel alone fills the weighted space
            // while the sheets and dialogs after the Column are still composed.
            return@Column
        }

        // Search reruns only when the index or query changes, and sections are rebuilt only when
        // the results change, which keeps typing from regrouping on every recomposition.
        val results = remember(index, query) { index.search(query) }
        val sections = remember(results) { ContactListIndex.sectionsFor(results) }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(end = if (sections.size > 1) 30.dp else 0.dp)
                .testTag("contacts-list"),
            state = scroll,
            contentPadding = PaddingValues(bottom = LocalRootBottomSpace.current + 16.dp)
        ) {
            // The search field is always list item 0, which the side-index scroll offset counts
            // on.
            item {
                DraravanField(
                    query,
                    { query = it },
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    singleLine = true,
                    leading = {
                        Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(20.dp))
                    },
                    trailing = {
                        if (query.isNotBlank()) {
                            IconButton({ query = "" }) {
                                Icon(Icons.Rounded.Close, contentDescription = "清除搜索", modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                )
            }
            // Always item 1. The requests badge shows the pending count as text only when it is
            // positive, so 3 pending gives "3" and 0 gives an empty string.
            item {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                    Group {
                        RowItem(
                            "新的朋友",
                            Icons.Outlined.PersonAdd,
                            { requestsSheet = true },
                            "收到和发出的好友申请",
                            FriendParityPolicy.pending(state.requests).size.takeIf { it > 0 }?.toString().orEmpty()
                        )
                        SettingsDivider()
                        RowItem("我的群聊", Icons.Outlined.PeopleAlt, { groupsSheet = true }, "查看已加入的群聊", state.groups.size.toString())
                    }
                }
            }
            // Waits for ready so the empty message does not flash before data arrives, and picks
            // its wording by whether a query is typed.
            if (results.isEmpty() && ready) {
                item {
                    Text(
                        if (query.isBlank()) "还没有好友，点击右上角添加" else "没有找到相关好友",
                        modifier = Modifier.padding(24.dp)
                    )
                }
            }
            sections.forEach { section ->
                item(key = "section:${section.label}") {
                    Text(
                        section.label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                // Each section takes its rows by label from the full results, so the rows under a
                // header match the order those results come in.
                val rows = results.filter { it.section == section.label }
                // Lazy list keys must be unique, so a uid listed twice in the results would throw.
                // Tap opens the chat, the remark button edits the friend's remark.
                val content = ContactRowItemContent(rows, { onOpen(it.uid) }, state, remarkFriend)
                items(rows.size, key = { rows[it].uid }) { content(this, it) }
            }
            // Counts state.friends rather than the search results, so the total stays the same
            // while filtering.
            item(key = "friends-total") {
                Text(
                    "共 ${state.friends.size} 位好友",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp)
                        .testTag("friends-total"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Side index that jumps to a section header.
        if (sections.size > 1) {
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .width(30.dp)
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The position counts the headers before this one. For the third section (position
                // 2) with firstRow 5, the scroll target is 2 + 5 + 2 = item 9.
                sections.forEachIndexed { position, section ->
                    Text(
                        section.label,
                        modifier = Modifier
                            .clickable { scope.launch { scrollToSection(scroll, section, position) } }
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        }
    }

    // These sheets sit outside the Column, so they open on either tab.
    if (requestsSheet) {
        ModalBottomSheet(onDismissRequest = { requestsSheet = false }) {
            Text("新的朋友", Modifier.padding(24.dp), style = MaterialTheme.typography.headlineSmall)
            FriendRequestsContent(model, state)
        }
    }
    if (groupsSheet) {
        ModalBottomSheet(onDismissRequest = { groupsSheet = false }) {
            Text("我的群聊", Modifier.padding(24.dp), style = MaterialTheme.typography.headlineSmall)
            // Height is capped at 440dp so a long group list scrolls inside the sheet.
            LazyColumn(
                Modifier.heightIn(max = 440.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // The placeholder and the keyed items share one list; with no groups only the
                // placeholder is emitted.
                if (state.groups.isEmpty()) item { Text("暂无群聊", Modifier.padding(24.dp)) }
                // Keyed by group id, so two groups with the same id would break the lazy list just
                // like duplicate friend uids.
                items(state.groups, key = { str(it, "id") }) { group ->
                    ListItem(
                        headlineContent = { Text(groupTitle(group), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = {
                            Text("${additionalInt(group, "memberCount")} 位成员，${groupRoleLabel(group)}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        leadingContent = { Avatar(str(group, "avatarDataUrl")) },
                        trailingContent = { TrailingIcon(Icons.Rounded.ChevronRight) },
                        modifier = Modifier
                            .clickable {
                                // The sheet is closed before handing the group on, so it does not
                                // stay open over whatever onGroup shows.
                                groupsSheet = false
                                onGroup(group)
                            }
                            .testTag("group-" + str(group, "id")),
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
            }
        }
    }

    // The current friend object is looked up by uid each time. If that friend leaves
    // state.friends, the dialog disappears even though remarkFriend stays set until dismissed.
    remarkFriend.value?.let { row -> state.friends.firstOrNull { str(it, "uid") == row.uid } }?.let { friend ->
        FriendRemarkDialog(model, state, friend) { remarkFriend.value = null }
    }
    // Shown for a call-history uid that is not yet a friend, or blank from the add button;
    // dismissing clears it.
    pendingFriendUid.value?.let { uid ->
        AddFriendDialog(model, state, uid) { pendingFriendUid.value = null }
    }
}

// The search field and the group rows come first, and each earlier section adds its header.
private suspend fun scrollToSection(scroll: LazyListState, section: ContactSection, position: Int) =
    scroll.scrollToItem(2 + section.firstRow + position)

private fun groupTitle(group: JSONObject) = str(group, "name")

/**
 * optInt yields 0 when the key is missing or not numeric, so a group without memberCount shows
 * zero members.
 */
private fun additionalInt(group: JSONObject, key: String) = group.optInt(key)

/**
 * Any role other than owner or admin, including a missing one, is shown as an ordinary member.
 */
private fun groupRoleLabel(group: JSONObject) = when (str(group, "role")) {
    "owner" -> "群主"
    "admin" -> "管理员"
    else -> "成员"
}
