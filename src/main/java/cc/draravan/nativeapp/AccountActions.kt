/*
 * Account, security, notification, social and chat actions on AppModel, most of them wrapped in
 * sessionAction, which hands each body a token, the signed-in account and a chat client. Each
 * action calls AccountRepository, SocialRepository, the chat client or api directly, then writes
 * the result into state.value through copy, or through awaitUpdate with an AccountActions* helper.
 * Before a network call, block and notification results capture socialBlockRevision or
 * notificationPreferenceRevision, then compare it afterwards, so a slower fetch cannot overwrite a
 * newer local change. The ensureActive checks after suspending calls stop a cancelled action
 * before it writes state.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AccountRepository
import cc.draravan.nativeapp.domain.segment
import cc.draravan.nativeapp.domain.awaitUpdate
import cc.draravan.nativeapp.domain.ChatGroupNotificationPreferences
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.markVisibleRead
import cc.draravan.nativeapp.domain.SocialBlockPolicy
import cc.draravan.nativeapp.domain.SocialRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * The helper's result replaces contactDetail, and done runs only after awaitUpdate returns.
 */
fun AppModel.lookupContact(uid: String, done: () -> Unit = {}) = sessionAction { token, _, _ ->
    awaitUpdate(state, { AccountActionsLookupContact(this@lookupContact, token, uid)() }) { current, result ->
        current.copy(contactDetail = result)
    }
    done()
}

fun AppModel.loadAccountTools() = sessionAction { token, _, _ ->
    val repo = AccountRepository(api, token)
    // Both revisions are read before any request, so a block or notification save that finishes
    // during these fetches marks the fetched data as older than local state.
    val knownBlockRevision = socialBlockRevision
    val knownNotificationPreferenceRevision = notificationPreferenceRevision
    val security = repo.security()
    val blocks = repo.blocks()
    val closure = repo.closure()
    val notificationPreferences = repo.notificationPreferences()
    val notificationConfig = api.request("/api/notifications/config")
    currentCoroutineContext().ensureActive()
    state.value = state.value.copy(
        security = security,
        closure = closure,
        notificationPreferences = notificationPreferences.takeIf {
            // If updateNotifications ran meanwhile (say the revision was 3 at capture and is now
            // 4), the saved preferences already in state are kept instead of the fetched ones.
            knownNotificationPreferenceRevision == notificationPreferenceRevision
        } ?: state.value.notificationPreferences,
        notificationConfig = notificationConfig
    )
    // The revision passed here is the one captured before blocks() was called, not the current
    // one.
    applySocialBlocks(knownBlockRevision, blocks)
    // Preferences are forwarded to ChatMessageNotifications under the same staleness test, and the
    // account id becomes empty when no account is loaded.
    if (knownNotificationPreferenceRevision == notificationPreferenceRevision) {
        val accountId = state.value.account?.str("id").orEmpty()
        ChatMessageNotifications.preferences(
            getApplication(),
            accountId,
            notificationPreferences
        )
    }
    // Group mute settings are loaded last and guarded separately inside
    // refreshGroupNotificationPreferences.
    refreshGroupNotificationPreferences(token)
}

fun AppModel.blockContact(uid: String, block: Boolean, done: () -> Unit = {}) =
    sessionAction { token, _, _ ->
        val repository = AccountRepository(api, token)
        val response = if (block) repository.block(uid) else repository.unblock(uid)
        currentCoroutineContext().ensureActive()
        // The server's "block" object is recorded locally first, and the revision it returns is
        // what the later refetch is checked against.
        val revision = recordSocialBlock(uid, block, response.optJSONObject("block"))
        // The notice and done come before the confirming refetch, so the caller is not kept
        // waiting on it.
        state.value = state.value.copy(
            notice = if (block) "已加入黑名单" else "已移出黑名单"
        )
        done()
        try {
            val freshBlocks = repository.blocks()
            currentCoroutineContext().ensureActive()
            applySocialBlocks(revision, freshBlocks)
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // 本地屏蔽已经立即生效；远端确认失败不能回滚。刷新会尝试读取服务端新状态。
        }
        refresh()
        // The feed is reloaded only after an unblock.
        if (!block) loadFeed(state.value.feedMode)
    }

fun AppModel.updateReceipts(enabled: Boolean) = sessionAction { token, _, _ ->
    val repo = AccountRepository(api, token)
    repo.preferences(enabled)
    // The snapshot is taken after the preference save but before the account fetch, so accepts()
    // tells whether the profile changed while that fetch was in flight.
    val snapshot = profileSnapshots.snapshot()
    val response = api.request("/api/accounts/me", token)
    currentCoroutineContext().ensureActive()
    val responseAccount = response.map("account")
    // A different account id in the response means the session changed underneath this call, and
    // nothing is written.
    if (responseAccount.str("id") != state.value.account?.str("id")) {
        throw IllegalStateException("账号响应不匹配，请重试")
    }
    val updated = if (profileSnapshots.accepts(snapshot)) {
        response.map("account")
    } else {
        // When the snapshot is rejected, only the preferences object is merged into a copy of the
        // current account, built through toString so the object held in state is not mutated, and
        // the result stays null when no account is loaded.
        state.value.account?.let {
            JSONObject(it.toString()).put("preferences", response.map("account").map("preferences"))
        }
    }
    state.value = state.value.copy(
        account = updated,
        notice = "隐私设置已保存"
    )
}

fun AppModel.updateNotifications(preferences: JSONObject) = sessionAction { token, account, _ ->
    val repo = AccountRepository(api, token)
    val updated = repo.notificationPreferences(preferences)
    currentCoroutineContext().ensureActive()
    // Bumping the revision makes any in-flight loadAccountTools or group refresh discard its older
    // result.
    notificationPreferenceRevision += 1
    state.value = state.value.copy(
        notificationPreferences = updated,
        notice = "通知设置已保存"
    )
    ChatMessageNotifications.preferences(
        getApplication(),
        account.str("id"),
        updated
    )
}

/**
 * A null parse result returns with no change, and the parsed set is applied only if neither the
 * revision nor the account id changed during the request.
 */
internal suspend fun AppModel.refreshGroupNotificationPreferences(token: String) {
    val knownRevision = notificationPreferenceRevision
    val accountId = state.value.account?.str("id").orEmpty()
    try {
        val repository = AccountRepository(api, token)
        val response = repository.groupNotificationPreferences()
        currentCoroutineContext().ensureActive()
        val muted = ChatGroupNotificationPreferences.parse(response) ?: return
        if (
            knownRevision == notificationPreferenceRevision &&
            accountId == state.value.account?.str("id")
        ) {
            applyGroupNotificationPreferences(accountId, muted)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (ignored: Exception) {
        // 网络或会话异常不能伪装成“未屏蔽”，保留当前保守状态等待下一次恢复/刷新。
    }
}

private fun AppModel.applyGroupNotificationPreferences(
    accountId: String,
    muted: Set<String>
) {
    // Setting groupNotificationPreferencesLoaded here is the only place it turns true, and the
    // same set is mirrored to ChatMessageNotifications for that account.
    state.value = state.value.copy(
        mutedChatGroups = muted,
        groupNotificationPreferencesLoaded = true
    )
    ChatMessageNotifications.groups(getApplication(), accountId, muted)
}

/**
 * This is a background refresh, so it runs without showing loading.
 */
fun AppModel.loadGroupNotificationPreferences() = sessionAction(showLoading = false) { token, _, _ ->
    refreshGroupNotificationPreferences(token)
}

fun AppModel.muteGroupNotifications(groupId: String, muted: Boolean) =
    sessionAction { token, account, _ ->
        val repository = AccountRepository(api, token)
        val response = repository.groupNotificationPreferences(groupId, muted)
        currentCoroutineContext().ensureActive()
        // An unparsable response throws before the revision bump, so neither state nor
        // notifications change.
        val updated = ChatGroupNotificationPreferences.parse(response)
            ?: error("群通知设置响应不完整，请重试")
        notificationPreferenceRevision += 1
        applyGroupNotificationPreferences(account.str("id"), updated)
        state.value = state.value.copy(
            notice = if (muted) "已开启群消息免打扰" else "已恢复群消息提醒"
        )
    }

fun AppModel.setupTwoFactor(password: String) = sessionAction { token, _, _ ->
    awaitUpdate(state, { AccountActionsSetupTwoFactor(this@setupTwoFactor, token, password)() }) { current, result ->
        current.copy(securitySetup = result)
    }
}

fun AppModel.confirmTwoFactor(code: String) = sessionAction { token, _, _ ->
    val repo = AccountRepository(api, token)
    val codes = repo.totpConfirm(code)
    // The confirm response is stored whole as securitySetup, keeping the backup codes on screen
    // until dismissSecuritySetup, while its "security" map becomes security.
    state.value = state.value.copy(
        security = codes.map("security"),
        securitySetup = codes,
        notice = "两步验证已开启，请保存备用码"
    )
}

fun AppModel.disableTwoFactor(password: String, code: String, done: () -> Unit) =
    sessionAction { token, _, _ ->
        val repo = AccountRepository(api, token)
        // Disabling also clears securitySetup, so no stale codes remain.
        val security = repo.totpDisable(password, code)
        state.value = state.value.copy(
            security = security.map("security"),
            securitySetup = null,
            notice = "两步验证已关闭"
        )
        done()
    }

fun AppModel.dismissSecuritySetup() {
    state.value = state.value.copy(securitySetup = null)
}

fun AppModel.requestClosure(password: String, phrase: String, done: () -> Unit) =
    sessionAction { token, _, _ ->
        awaitUpdate(state, { AccountActionsRequestClosure(this@requestClosure, token, password, phrase)() }) { current, result ->
            current.copy(closure = result, notice = "注销申请已提交，请查看生效时间")
        }
        done()
    }

fun AppModel.cancelClosure() = sessionAction { token, _, _ ->
    awaitUpdate(state, { AccountActionsCancelClosure(this@cancelClosure, token)() }) { current, result ->
        current.copy(closure = result, notice = "已取消注销申请")
    }
}

/**
 * Recovery runs through launchAction and sends no token; the uid and key are trimmed, but the new
 * password is sent exactly as typed.
 */
fun AppModel.recoverAccount(identifier: String, key: String, password: String, done: () -> Unit) = launchAction {
    val response = api.request(
        "/api/accounts/recovery/reset",
        method = "POST",
        body = obj(
            "uid" to identifier.trim(),
            "recoveryKey" to key.trim(),
            "newPassword" to password
        )
    )
    state.value = state.value.copy(recovery = response)
    done()
}

fun AppModel.loadNft() = sessionAction { token, _, _ ->
    awaitUpdate(state, { AccountActionsLoadNft(this@loadNft, token)() }) { current, result ->
        current.copy(nft = result)
    }
}

fun AppModel.postDetail(id: String) = sessionAction { token, _, chat ->
    chat.register()
    // Blocks are applied through SocialBlockPolicy.detail against the blocks in state at update
    // time, not at request time.
    awaitUpdate(state, { AccountActionsPostDetail(this@postDetail, chat, token, id)() }) { current, result ->
        current.copy(postDetail = SocialBlockPolicy.detail(result, current.blocks))
    }
}

fun AppModel.blockPostAuthor(post: JSONObject, done: () -> Unit = {}) {
    val me = state.value.account?.str("uid").orEmpty()
    // When the policy yields no target uid, nothing happens and done is not called.
    val target = SocialBlockPolicy.targetUID(post, me) ?: return
    blockContact(target, block = true, done = done)
}

fun AppModel.reactPost(id: String, type: String, active: Boolean) =
    sessionAction { _, _, chat ->
        chat.register()
        val repo = SocialRepository(api, chat.identity)
        val updated = repo.reaction(id, type, active)
        invalidateFeedRead()
        state.value = state.value.copy(
            posts = state.value.posts.map { if (it.str("id") == id) updated else it }
        )
        if (state.value.postDetail?.map("post")?.str("id") == id) postDetail(id)
    }

fun AppModel.commentPost(id: String, content: String, done: () -> Unit) =
    sessionAction { _, _, chat ->
        chat.register()
        val repo = SocialRepository(api, chat.identity)
        repo.comment(id, content)
        // The detail is reloaded after the comment is posted, so it shows the new comment.
        postDetail(id)
        done()
    }

fun AppModel.reportPost(id: String, reason: String, done: () -> Unit) =
    sessionAction { _, _, chat ->
        chat.register()
        val repo = SocialRepository(api, chat.identity)
        repo.report(id, reason)
        state.value = state.value.copy(notice = "举报已提交")
        done()
    }

fun AppModel.sendMedia(
    uid: String,
    groupId: String,
    bytes: ByteArray,
    mime: String,
    name: String,
    duration: Long = 0,
    done: () -> Unit = {}
) = sessionAction { _, _, chat ->
    try {
        val accountId = state.value.account?.str("id").orEmpty()
        // The upload key ties progress to one account and conversation; for account "a1", uid "u9"
        // and no group it is "a1|friend:u9", and with group "g2" it is "a1|group:g2".
        val conversation = if (groupId.isBlank()) "friend:$uid" else "group:$groupId"
        val key = "$accountId|$conversation"
        try {
            chat.sendMedia(
                uid,
                groupId,
                bytes,
                mime,
                name,
                duration,
                progress = { publishChatUpload(key, it) },
                afterQueued = {
                    setMessages(chat.visible())
                    done()
                }
            )
            publishChatUpload(key, null)
        } catch (failure: Throwable) {
            // Progress is cleared on failure as well as on success, so no upload indicator is left
            // hanging.
            publishChatUpload(key, null)
            throw failure
        }
    } finally {
        // A null Job also passes this check, so messages are resynced unless the job is known to
        // be inactive.
        if (currentCoroutineContext()[Job]?.isActive != false) {
            state.value = state.value.copy(messages = chat.visible())
        }
    }
}

fun AppModel.recallMessage(message: NativeMessage) = sessionAction { _, _, chat ->
    awaitUpdate(state, { AccountActionsRecallMessage(chat, message)() }) { current, result ->
        current.copy(messages = result)
    }
    refreshUnreadCounts(chat)
}

fun AppModel.loadHistory(uid: String, groupId: String) = sessionAction { _, _, chat ->
    val before = state.value.messages.size
    val messages = chat.history(uid, groupId)
    state.value = state.value.copy(
        messages = messages,
        notice = if (messages.size == before) "没有更早的可用记录" else "已加载历史记录"
    )
    refreshUnreadCounts(chat)
}

fun AppModel.markVisibleRead(
    uid: String,
    groupId: String,
    expectedAccountId: String,
    visibleMessageIds: Set<String>,
    isStillVisible: () -> Boolean
) =
    sessionAction(showLoading = false) { _, account, chat ->
        if (expectedAccountId.isBlank() || account.str("id") != expectedAccountId || !isStillVisible()) return@sessionAction
        // Receipts stay on when preferences or the key are missing; only an explicit false turns
        // them off.
        val readReceiptsEnabled = account.map("preferences")?.optBoolean("chatReadReceiptsEnabled", true) != false
        chat.markVisibleRead(
            uid = uid,
            groupId = groupId,
            readReceiptsEnabled = readReceiptsEnabled,
            expectedAccountId = expectedAccountId,
            visibleMessageIds = visibleMessageIds.toSet()
        ) {
            // This predicate reads the current state and visibility when it is evaluated, not the
            // values captured at launch.
            state.value.account?.str("id") == expectedAccountId && isStillVisible()
        }
        currentCoroutineContext().ensureActive()
        // The account may have switched during marking, so unread counts are refreshed only for
        // the same account.
        if (state.value.account?.str("id") != expectedAccountId) return@sessionAction
        refreshUnreadCounts(chat)
    }

fun AppModel.loadGroupMembers(id: String) = sessionAction { _, _, _ ->
    val group = state.value.groups.firstOrNull { it.str("id") == id } ?: return@sessionAction
    val members = group.optJSONArray("members") ?: return@sessionAction
    val identities = (0 until members.length()).map { index ->
        api.request("/api/chat/identity/${members.getString(index).segment()}").map("identity")
    }
    state.value = state.value.copy(
        groupMembers = JSONObject(state.value.groupMembers.toString()).put(id, json(identities))
    )
}

fun AppModel.inviteGroupMember(id: String, uid: String, done: () -> Unit) =
    sessionAction { token, _, chat ->
        val identity = api.request("/api/chat/devices/${uid.trim().segment()}", token)
            .list("identities")
            .firstOrNull()
            ?: error("该用户尚未启用聊天")
        val payload = obj(
            "members" to JSONArray(listOf(identity.str("address")))
        )
        chat.manageGroup(id, "invite_members", payload)
        awaitUpdate(state, { AccountActionsInviteGroupMember(chat)() }) { current, result ->
            current.copy(groups = result)
        }
        done()
    }

fun AppModel.groupInvitation(id: String, revoke: Boolean) =
    sessionAction { _, _, chat ->
        val response = chat.manageGroup(id, if (revoke) "revoke_invite" else "refresh_invite")
        awaitUpdate(state, { AccountActionsGroupInvitation(chat)() }) { current, result ->
            current.copy(
                groups = result,
                notice = if (revoke) "邀请链接已撤销" else "邀请链接已更新，原链接失效",
                groupInvite = response.takeUnless { revoke }?.map("invite")?.put("groupId", id)
            )
        }
    }
