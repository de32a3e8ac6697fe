/*
 * Group tools screen. When no group is given, it shows a panel to create or join a group, followed
 * by the list of my groups. When a group is given, it shows that group's profile and management
 * panel. Everything shown is read from AppState: groups, friends, member identities, muted groups,
 * the account and the loading flag. Every change goes out through AppModel calls, and the results
 * come back as new state that recomposes the screen. Member actions pass through two dialogs:
 * picking an action only stores it, and the second dialog sends it with manageGroup or drops it.
 */
package cc.draravan.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.GroupProtocol
import cc.draravan.nativeapp.domain.contactName
import cc.draravan.nativeapp.groupInvitation
import cc.draravan.nativeapp.inviteGroupMember
import cc.draravan.nativeapp.loadGroupMembers
import cc.draravan.nativeapp.loadGroupNotificationPreferences
import cc.draravan.nativeapp.muteGroupNotifications
import org.json.JSONArray
import org.json.JSONObject

/**
 * Without a group: create a group with friends, join one by its number, or open one of my groups.
 * With a group: its profile and announcement, members and roles, join approvals, invitations by
 * UID or link, and muting its notifications.
 */
@Composable
internal fun GroupToolsScreen(model: AppModel, state: AppState, group: JSONObject?, onOpenGroup: (JSONObject) -> Unit, onBack: () -> Unit) {
    // The system back gesture goes to the same onBack as the arrow button, for as long as this
    // screen is composed.
    BackHandler(onBack = onBack)
    // The group as the latest group list has it.
    val current = group?.let { g -> state.groups.firstOrNull { it.str("id") == g.str("id") } ?: g }
    Surface(Modifier.fillMaxSize().testTag("group-tools")) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
                    Text(if (current == null) "群聊" else "群组资料", style = MaterialTheme.typography.titleMedium)
                }
            }
            // current is null only when no group was passed, because a group missing from the list
            // falls back to the one given.
            if (current == null) {
                item { GroupStart(model, state) }
                // The row content gets the group list, the open callback and a fresh nullable
                // selection state.
                val row = GroupRowItemContent(state.groups, onOpenGroup, mutableStateOf(null))
                // Rows are keyed by group id so a row keeps its identity when the list reorders.
                // GroupRowNoContentType maps every group to null, so all rows share one content
                // type.
                items(state.groups.size, key = GroupRowKey({ it.str("id") }, state.groups), contentType = GroupRowContentType(GroupRowNoContentType, state.groups)) { index ->
                    row(this, index)
                }
            } else item { GroupProfile(model, state, current, onOpenGroup) }
        }
    }
}

@Composable
private fun GroupStart(model: AppModel, state: AppState) {
    // The form values live only while this panel is composed and start empty again after it
    // leaves.
    var title by remember { mutableStateOf("") }
    var members by remember { mutableStateOf(emptySet<String>()) }
    var number by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp)) {
        DraravanField(title, { title = it }, Modifier.fillMaxWidth().testTag("group-title"), label = { Text("群组名称") }, singleLine = true)
        state.friends.forEach { friend ->
            val uid = friend.str("uid")
            // Members is a set, so checking the same friend twice adds them only once, and
            // unchecking removes their UID.
            LabeledCheckbox(uid in members, { members = if (it) members + uid else members - uid }, friend.contactName())
        }
        // The form is cleared right after createGroup is called, without waiting for its result.
        // Only a non-blank title is required, so a group can be created with no friends checked.
        PrimaryButton(onClick = { model.createGroup(title, members.toList()); title = ""; members = emptySet() }, enabled = title.isNotBlank() && !state.loading) {
            Text("创建群组")
        }
        DraravanField(number, { number = it }, Modifier.fillMaxWidth().padding(top = 16.dp).testTag("group-number"), label = { Text("群号码") }, placeholder = { Text("GRP-1234-5678") }, singleLine = true)
        PrimaryButton(onClick = { model.joinGroup(number); number = "" }, enabled = number.isNotBlank() && !state.loading) { Text("申请加入") }
        // Heading for the group rows that the surrounding list adds below this panel.
        Text("我的群聊", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun GroupProfile(model: AppModel, state: AppState, group: JSONObject, onOpenGroup: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val id = group.str("id")
    // groupMembers is keyed by group id. A missing entry gives an empty list, and entries that are
    // not objects are dropped.
    val identities = state.groupMembers.optJSONArray(id)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
    // My devices are the members whose identity carries my UID.
    val ownAddresses = identities.filter { it.str("uid") == state.account?.str("uid") }.map { it.str("address") }.toSet()
    val own = group.optString("owner") in ownAddresses
    // Admin rights need any admins entry to be one of my addresses; for example, admins ["a1",
    // "a2"] with my addresses {"a2"} makes me a manager.
    val manager = own || (0 until (group.optJSONArray("admins")?.length() ?: 0)).any { group.optJSONArray("admins")?.optString(it) in ownAddresses }
    // These values reset only when the group id changes, so a newer announcement arriving in state
    // does not replace text already being edited.
    var announcement by remember(id) { mutableStateOf(group.str("announcement")) }
    var friendUid by remember(id) { mutableStateOf("") }
    var managed by remember(id) { mutableStateOf<JSONObject?>(null) }
    // Holds the action name and payload waiting for confirmation; null means no confirm dialog is
    // shown.
    val pendingAction: MutableState<Pair<String, JSONObject>?> = remember(id) { mutableStateOf(null) }
    // Loaded again whenever the group list brings other members (a removal, an approval, an invitation).
    LaunchedEffect(id, group.optJSONArray("members")?.toString()) {
        // Both loads run each time the effect restarts, because the members key compares the
        // array's JSON text.
        model.loadGroupMembers(id)
        model.loadGroupNotificationPreferences()
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(group.str("name"), style = MaterialTheme.typography.titleLarge)
        Text("群号 ${group.str("uid")}", style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { onOpenGroup(group) }) { Text("进入群聊") }
        // Non-managers see the announcement but cannot edit it.
        DraravanField(announcement, { announcement = it }, Modifier.fillMaxWidth().testTag("group-announcement"), enabled = manager, label = groupAnnouncementLabel)
        // The whole current field text is sent as the new announcement.
        if (manager) PrimaryButton(onClick = { model.manageGroup(id, "update", obj("announcement" to announcement)) }, enabled = !state.loading) { Text("保存群公告") }
        // The switch reflects whether this group's id is in the muted set, and it is disabled
        // while loading.
        SettingSwitch("群消息免打扰", "开启后不再提醒这个群的新消息", id in state.mutedChatGroups, !state.loading) { model.muteGroupNotifications(id, it) }

        Text("成员与邀请", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall)
        identities.forEach { member ->
            val address = member.str("address")
            // The role comes from the group's owner and admin data for this address, and every one
            // of the three roles gets a label.
            val role = when (GroupProtocol.memberRole(group, address)) {
                GroupProtocol.MemberRole.OWNER -> "群主"
                GroupProtocol.MemberRole.ADMIN -> "管理员"
                GroupProtocol.MemberRole.MEMBER -> "成员"
            }
            ListItem(
                headlineContent = { Text(member.contactName().ifBlank { "UID ${member.str("uid")}" }) },
                supportingContent = { Text("$role · UID ${member.str("uid")}") },
                trailingContent = {
                    if (manager && address !in ownAddresses && GroupProtocol.memberRole(group, address) != GroupProtocol.MemberRole.OWNER) {
                        // The manage button shows only to managers, and never on my own devices or
                        // on the owner.
                        TextButton(onClick = { managed = member }, content = manageButtonContent)
                    }
                },
            )
        }
        if (manager) {
            // Pending join requests are plain address strings.
            val pending = group.optJSONArray("pending")?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
            if (pending.isNotEmpty()) Text("入群申请", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall)
            pending.forEach { address ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The first 14 characters are shown and an ellipsis is always appended, even
                    // to shorter addresses.
                    Text(address.take(14) + "…", Modifier.weight(1f))
                    // Approve and reject each send a one-element members array holding only this
                    // address.
                    TextButton(onClick = { model.manageGroup(id, "approve_members", obj("members" to JSONArray(listOf(address)))) }, content = approveButtonContent)
                    TextButton(onClick = { model.manageGroup(id, "reject_members", obj("members" to JSONArray(listOf(address)))) }, content = rejectButtonContent)
                }
            }
            DraravanField(friendUid, { friendUid = it }, Modifier.fillMaxWidth().padding(top = 16.dp).testTag("group-invite-uid"), label = friendUidLabel, singleLine = true)
            // The UID field is cleared from the callback given to inviteGroupMember, not at the
            // moment of the tap.
            PrimaryButton(onClick = { model.inviteGroupMember(id, friendUid) { friendUid = "" } }, enabled = friendUid.isNotBlank() && !state.loading) { Text("邀请") }
            val invite = group.optJSONObject("invite")
            Row {
                // The second argument is false for generating or renewing the link, and true for
                // the revoke button below.
                TextButton(onClick = { model.groupInvitation(id, false) }) { Text(if (invite == null) "生成邀请链接" else "更新邀请链接") }
                if (invite != null) {
                    // Copies the group UID and the token separated by one space, not a URL.
                    TextButton(onClick = { copy(context, "${invite.str("groupUid")} ${invite.str("token")}") }, content = copyInviteLinkButtonContent)
                    TextButton(onClick = { model.groupInvitation(id, true) }) { Text("撤销邀请链接") }
                }
            }
            // The expiry is shown as the raw string stored in the invite.
            invite?.let { Text("邀请有效期至 ${it.str("expiresAt")}", style = MaterialTheme.typography.bodySmall) }
        }
    }

    // Actions on one member, each confirmed before it is sent.
    managed?.let { member ->
        val address = member.str("address")
        // The current admin list is rebuilt here so that admin changes can send the complete new
        // list.
        val admins = group.optJSONArray("admins")?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
        // Storing the request and clearing the managed member swaps the member dialog for the
        // confirm dialog, so only one of them is open at a time.
        val ask = { action: String, payload: JSONObject -> pendingAction.value = action to payload; managed = null }
        AlertDialog(
            onDismissRequest = { managed = null },
            confirmButton = { TextButton(onClick = { managed = null }, content = closeButtonContent) },
            title = { Text(member.contactName().ifBlank { "UID ${member.str("uid")}" }) },
            text = {
                Column {
                    if (own) {
                        // Only the owner can change admins, and the full list is sent: admins [a,
                        // b] with b chosen becomes [a], while c chosen becomes [a, b, c].
                        if (address in admins) TextButton(onClick = { ask("set_admins", obj("admins" to JSONArray(admins - address))) }, content = removeAdminButtonContent)
                        else TextButton(onClick = { ask("set_admins", obj("admins" to JSONArray(admins + address))) }, content = setAdminButtonContent)
                    }
                    TextButton(onClick = { ask("remove_members", obj("members" to JSONArray(listOf(address)))) }, content = removeFromGroupButtonContent)
                    // Muting always lasts a fixed 60 minutes.
                    TextButton(onClick = { ask("mute_members", obj("members" to JSONArray(listOf(address)), "minutes" to 60)) }, content = muteOneHourButtonContent)
                    TextButton(onClick = { ask("unmute_members", obj("members" to JSONArray(listOf(address)))) }, content = unmuteButtonContent)
                    // Only the owner can hand over ownership.
                    if (own) TextButton(onClick = { ask("transfer_owner", obj("owner" to address)) }, content = transferOwnerButtonContent)
                }
            },
        )
    }
    // Confirming sends the stored action for this group and clears it; cancelling or dismissing
    // clears it without sending anything.
    pendingAction.value?.let { (action, payload) ->
        AlertDialog(
            onDismissRequest = { pendingAction.value = null },
            confirmButton = { TextButton(onClick = { model.manageGroup(id, action, payload); pendingAction.value = null }, content = confirmButtonContent) },
            dismissButton = { TextButton(onClick = { pendingAction.value = null }, content = cancelButtonContent) },
            title = confirmGroupActionTitle,
        )
    }
}

/** Opens a group from the group list and closes the list's pending selection. */
internal class OpenGroupAction(
    private val onGroup: (JSONObject) -> Unit,
    private val group: JSONObject,
    private val groupsDelegate: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // The selection state is cleared before the group is opened.
        groupsDelegate.value = null
        onGroup(group)
    }
}

/**
 * Falls back to the group's UID when the name is blank.
 */
internal fun GroupTitleContent(group: JSONObject): @Composable () -> Unit = { Text(group.str("name").ifBlank { group.str("uid") }) }

/**
 * The member count is 0 when the group has no members array.
 */
internal fun GroupSubtitleContent(group: JSONObject): @Composable () -> Unit = {
    Text("${group.str("uid")} · ${group.optJSONArray("members")?.length() ?: 0} 人")
}
