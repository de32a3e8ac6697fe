/*
 * Extension functions on AppModel that drive email registration and password recovery, first-time
 * profile setup, and friend-list reads and edits. Email actions record the emailAuth revision when
 * they start. When their coroutine resumes, they drop the result if that revision has changed or
 * an account has signed in. Profile writes go through profileMutation, which serializes them on
 * profileWriteLock and wraps each one in profileSnapshots.beginWrite/endWrite. Friend refreshes
 * number themselves with friendRefreshRevision so that only the newest refresh writes the list.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AccountParityRepository
import cc.draravan.nativeapp.domain.AccountRepository
import cc.draravan.nativeapp.domain.EmailAuthState
import cc.draravan.nativeapp.domain.FriendParityPolicy
import cc.draravan.nativeapp.domain.normalizeEmail
import cc.draravan.nativeapp.domain.segment
import cc.draravan.nativeapp.domain.uuid

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Builds a fresh EmailAuthState that keeps only the loaded configuration and bumps the revision,
 * so every action still running under the old revision discards its result. A purpose other than
 * "registration" or "recovery" fails the require with IllegalArgumentException.
 */
internal fun AppModel.resetEmailAuth(purpose: String = "registration") {
    require(purpose in setOf("registration", "recovery"))
    val current = state.value.emailAuth
    state.value = state.value.copy(emailAuth = EmailAuthState(
        purpose = purpose,
        revision = current.revision + 1,
        configLoaded = current.configLoaded,
        available = current.available,
        legalVersion = current.legalVersion,
    ))
}

internal fun AppModel.loadEmailAuthConfig() {
    // The revision is read before launching, so a reset during the config request makes this load
    // a no-op.
    val revision = state.value.emailAuth.revision
    launchAction {
        val config = AccountParityRepository(api).configuration()
        currentCoroutineContext().ensureActive()
        if (state.value.account != null || state.value.emailAuth.revision != revision) return@launchAction
        val channels = config.optJSONArray("enabledChannels")
        // Email is available only when enabledChannels exists and contains "email". For example,
        // ["sms","email"] gives true, while a missing array gives false.
        val available = channels != null && (0 until channels.length()).any { channels.optString(it) == "email" }
        val current = state.value.emailAuth
        state.value = state.value.copy(emailAuth = current.copy(
            configLoaded = true,
            available = available,
            legalVersion = str(config, "legalVersion"),
            error = if (available) "" else "邮箱验证服务暂不可用，请稍后重试",
        ))
    }
}

internal fun AppModel.sendEmailAuth(email: String) {
    // The availability and cooldown checks below run inside the launched action, against this
    // snapshot taken when the call was made.
    val current = state.value.emailAuth
    launchAction {
        require(current.available) { "邮箱验证服务暂不可用，请重试" }
        require(current.resendSeconds() == 0) { "请稍后重新获取验证码" }
        try {
            val challenge = AccountParityRepository(api).sendEmail(email, current.purpose == "recovery")
            currentCoroutineContext().ensureActive()
            if (state.value.account == null && state.value.emailAuth.revision == current.revision) {
                state.value = state.value.copy(emailAuth = AccountParityRepository.challenge(current, email, challenge))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (state.value.account == null && state.value.emailAuth.revision == current.revision) {
                // On verification_rate_limited, resendAt becomes now + 60 000 ms, for example 1
                // 000 000 → 1 060 000. Any other failure keeps the earlier resendAt.
                state.value = state.value.copy(emailAuth = state.value.emailAuth.copy(
                    error = error.message.orEmpty(),
                    resendAt = if (error is ApiFailure && error.code == "verification_rate_limited") System.currentTimeMillis() + 60_000 else current.resendAt,
                ))
            }
        }
    }
}

internal fun AppModel.registerVerifiedEmail(username: String, email: String, password: String, code: String) {
    val current = state.value.emailAuth
    launchAction {
        // The fingerprint is the hex SHA-256 of the trimmed username, normalized email, password,
        // code and challengeId joined by NUL characters. The separator keeps ("ab","c") and
        // ("a","bc") from hashing alike.
        check(current.purpose == "registration")
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(listOf(username.trim(), normalizeEmail(email), password, code, current.challengeId).joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }
        // A retry of the identical submission keeps its previous request key.
        val requestKey = if (current.submissionFingerprint == fingerprint && current.submissionKey.isNotBlank()) current.submissionKey else "android-email-${uuid()}"
        // Fingerprint and key are stored before the request so that a retry after a failure can
        // find them. This copies the call-time snapshot, overwriting any emailAuth changes made
        // since.
        state.value = state.value.copy(emailAuth = current.copy(submissionFingerprint = fingerprint, submissionKey = requestKey))
        try {
            val response = AccountParityRepository(api).register(username, email, password, current, code, requestKey)
            currentCoroutineContext().ensureActive()
            if (state.value.account != null || state.value.emailAuth.revision != current.revision) return@launchAction
            // A successful registration signs in directly with the token from the response's
            // session object.
            installSession(response, str(response.map("session"), "token"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emailAuthFailure(current.revision, error)
        }
    }
}

internal fun AppModel.resetPasswordWithEmail(email: String, code: String, password: String, done: () -> Unit) {
    val current = state.value.emailAuth
    launchAction {
        check(current.purpose == "recovery")
        try {
            // A false result becomes an IllegalStateException carrying the message, which the
            // catch passes to emailAuthFailure.
            check(AccountParityRepository(api).reset(email, code, password, current)) { "密码重置未完成，请重试" }
            currentCoroutineContext().ensureActive()
            if (state.value.account != null || state.value.emailAuth.revision != current.revision) return@launchAction
            // This resets with the default "registration" purpose and bumps the revision before
            // the notice and the done callback.
            resetEmailAuth()
            state.value = state.value.copy(notice = "密码已重置，请使用新密码登录")
            done()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emailAuthFailure(current.revision, error)
        }
    }
}

/**
 * Stale failures are ignored. An expired or exhausted code also clears challengeId and expiresAt,
 * so the user has to request a new code, while other errors keep the current challenge.
 */
private fun AppModel.emailAuthFailure(revision: Long, error: Exception) {
    if (state.value.account != null || state.value.emailAuth.revision != revision) return
    val reset = error is ApiFailure && error.code in setOf("verification_expired", "verification_attempts_exhausted")
    val current = state.value.emailAuth
    state.value = state.value.copy(emailAuth = current.copy(
        challengeId = if (reset) "" else current.challengeId,
        expiresAt = if (reset) 0 else current.expiresAt,
        error = error.message.orEmpty(),
    ))
}

internal suspend fun AppModel.profileMutation(block: suspend () -> Unit) = profileWriteLock.withLock {
    // This is checked after the lock is acquired, so a caller cancelled while waiting starts no
    // write. endWrite sits in finally so that it runs even when block throws.
    currentCoroutineContext().ensureActive()
    profileSnapshots.beginWrite()
    try {
        block()
    } finally {
        profileSnapshots.endWrite()
    }
}

internal fun AppModel.completeProfileSetup(nickname: String, bio: String, avatar: String, cover: String = "dusk", coverPhoto: String? = null) {
    sessionAction { token, _, _ ->
        profileMutation {
            // Limits are checked on trimmed text: a non-blank nickname of at most 40 characters, a
            // bio of at most 160, and a non-empty avatar.
            require(nickname.trim().isNotBlank() && nickname.trim().length <= 40 && bio.trim().length <= 160 && avatar.isNotBlank()) { "昵称最多40字、简介最多160字，并需选择头像" }
            // An uploaded photo takes precedence over the preset id.
            val coverBody = coverPhoto?.let { obj("imageDataUrl" to it) } ?: obj("presetId" to cover)
            // The cover is patched first and its response is not read. A failure in the profile
            // PATCH that follows leaves the cover change in place.
            api.request("/api/accounts/me/cover", token, "PATCH", coverBody)
            currentCoroutineContext().ensureActive()
            val response = api.request(
                path = "/api/accounts/me",
                token = token,
                method = "PATCH",
                body = obj("nickname" to nickname.trim(), "bio" to bio.trim(), "avatarDataUrl" to avatar),
            )
            currentCoroutineContext().ensureActive()
            val nextAccount = response.map("account")
            // The save counts only if the returned account has an id and no longer reports
            // profileSetupRequired.
            check(str(nextAccount, "id").isNotBlank() && !nextAccount.optBoolean("profileSetupRequired")) { "资料保存未完成，请重试" }
            // profileCoverImage is set to an empty string when a preset cover was chosen.
            state.value = state.value.copy(
                notice = "个人资料已保存",
                account = nextAccount,
                profileCoverImage = coverPhoto.orEmpty(),
            )
        }
    }
}

internal fun AppModel.refreshFriends() {
    // Each call takes a new number, and an older refresh that finishes late does not write state.
    val revision = ++friendRefreshRevision
    sessionAction(showLoading = false) { token, _, _ ->
        val nextFriends = api.request("/api/accounts/friends", token).list("friends")
        // A single requests response supplies both the incoming and the outgoing lists.
        val requests = api.request("/api/accounts/friends/requests", token)
        currentCoroutineContext().ensureActive()
        if (revision != friendRefreshRevision) return@sessionAction
        state.value = state.value.copy(
            friends = nextFriends,
            requests = requests.list("incoming"),
            sentRequests = requests.list("outgoing"),
        )
    }
}

internal fun AppModel.findFriend(value: String, done: (JSONObject) -> Unit) {
    // Input that does not parse as a locator fails before any request is made.
    sessionAction { token, signedIn, _ ->
        val locator = FriendParityPolicy.locator(value)
            ?: throw IllegalStateException("请输入有效的 UID 或 DRARAVAN 好友链接")
        val account = AccountRepository(api, token).lookup(locator)
        currentCoroutineContext().ensureActive()
        // The looked-up account's uid must itself parse as a locator. It is then compared
        // case-insensitively with the signed-in uid to block self-adds.
        checkNotNull(FriendParityPolicy.locator(str(account, "uid"))) { "联系人响应不完整，请重试" }
        require(!str(account, "uid").equals(str(signedIn, "uid"), ignoreCase = true)) { "不能添加自己为好友" }
        done(account)
    }
}

internal fun AppModel.updateFriendRemark(uid: String, remark: String, done: () -> Unit = {}) {
    // The bump invalidates any refresh in flight, so it cannot overwrite the list with data that
    // lacks the new remark.
    sessionAction { token, _, _ ->
        ++friendRefreshRevision
        val response = api.request(
            path = "/api/accounts/friends/${segment(uid)}/remark",
            token = token,
            method = "PATCH",
            body = obj("remark" to FriendParityPolicy.remark(remark)),
        )
        currentCoroutineContext().ensureActive()
        val friend = response.map("friend")
        // The returned uid must match exactly, including case.
        check(str(friend, "uid") == uid) { "备注保存响应不完整，请重试" }
        // Only entries whose uid equals the edited uid are replaced, and every other friend is
        // kept as it is.
        state.value = state.value.copy(
            notice = "好友备注已保存",
            friends = state.value.friends.map { if (str(it, "uid") == uid) friend else it },
        )
        done()
    }
}

// The legacy recovery-key dialog edits the key that confirmRegistration sends.
internal fun AppModel.onLegacyRecoveryKeyChange(value: String) {
    // Without a pending registration this does nothing. The string round-trip makes a new
    // JSONObject, so the stored object is not mutated in place.
    val registration = state.value.registration ?: return
    state.value = state.value.copy(registration = JSONObject(registration.toString()).put("recoveryKey", value))
}
