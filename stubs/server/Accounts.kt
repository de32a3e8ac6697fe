/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): accounts,
 * email verification, sessions, profile, password, TOTP, closure and recovery, kept in memory.
 */
package cc.draravan.stub

import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

private class Challenge(val id: String, val email: String, val purpose: String, val code: String, val expiresAt: Instant, val sentAt: Instant) {
    var attempts = 0
    var used = false
}

private const val legalVersion = "2026-10-21"

internal fun accounts(server: BackendServer) {
    val sent = mutableListOf<Challenge>()

    fun me(account: Account) = obj(
        "account" to obj(
            "id" to account.id, "uid" to account.uid, "username" to account.username, "email" to account.email,
            "nickname" to account.nickname, "profileSetupRequired" to account.profileSetupRequired,
            "createdAt" to account.createdAt.toString(),
            "profile" to obj(
                "nickname" to account.nickname, "bio" to account.bio, "avatarDataUrl" to account.avatarDataUrl,
                "cover" to obj("presetId" to account.coverPreset, "revision" to account.coverRevision),
            ),
            "preferences" to obj("chatReadReceiptsEnabled" to account.readReceipts),
        ),
        "membership" to obj("plans" to obj("blue" to obj("active" to account.blueActive))),
    )

    fun signedIn(account: Account) = me(account).put("session", obj("token" to server.newSession(account)))

    fun security(account: Account) = obj(
        "totpEnabled" to account.totpSecret.isNotEmpty(), "email" to account.email,
        "passwordSet" to true, "activeSessions" to server.sessions.values.count { it.accountId == account.id && !it.replaced },
    )

    fun closure(account: Account) = obj(
        "requested" to (account.closureRequestedAt != null),
        "requestedAt" to account.closureRequestedAt?.toString(),
        "effectiveAt" to account.closureRequestedAt?.plusSeconds(15 * 86_400L)?.toString(),
    )

    fun checkPassword(password: String) {
        if (password.length !in 8..200 || password.none { it.isLetter() } || password.none { it.isDigit() }) throw Failure(400, "weak_password")
    }

    fun checkCurrent(account: Account, password: String) {
        if (account.password != password) throw Failure(403, "invalid_credentials")
    }

    fun checkTotp(secret: String, code: String) {
        if (!totpValid(secret, code)) throw Failure(403, "invalid_credentials")
    }

    // Checks a verification code against the challenge, counting attempts; a used challenge is spent.
    fun verify(purpose: String, email: String, id: String, code: String) {
        val challenge = sent.firstOrNull { it.id == id && it.purpose == purpose && it.email == email && !it.used }
            ?: throw Failure(400, "verification_invalid", "验证码无效，请重新获取")
        if (Instant.now().isAfter(challenge.expiresAt)) throw Failure(400, "verification_expired", "验证码已过期，请重新获取")
        if (challenge.attempts >= 5) throw Failure(400, "verification_attempts_exhausted", "验证码错误次数过多，请重新获取")
        if (challenge.code != code) {
            challenge.attempts += 1
            throw Failure(400, if (challenge.attempts >= 5) "verification_attempts_exhausted" else "verification_code_invalid", "验证码不正确")
        }
        challenge.used = true
    }

    fun send(purpose: String, request: Request): JSONObject {
        if (request.json.text("channel") != "email") throw Failure(400, "channel_unavailable", "仅支持邮箱验证")
        val email = request.json.text("target").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Failure(400, "invalid_email", "请输入有效邮箱地址")
        val exists = server.accounts.any { it.email == email }
        if (purpose == "registration" && exists) throw Failure(409, "email_taken", "该邮箱已注册")
        val now = Instant.now()
        val last = sent.lastOrNull { it.email == email && it.purpose == purpose }
        if (last != null && now.isBefore(last.sentAt.plusSeconds(60))) throw Failure(429, "verification_rate_limited", "请稍后重新获取验证码")
        // The six-digit code is never mailed. At most it is written to server.mail under the
        // address, a few lines below, whereas the real backend sends it to the target by email.
        val code = "%06d".format(server.random.nextInt(1_000_000))
        val challenge = Challenge(uuid(), email, purpose, code, now.plusSeconds(600), now)
        sent += challenge
        // Recovery mails only go to registered addresses; the answer does not tell which.
        if (purpose == "registration" || exists) server.mail[email] = code
        return obj(
            "challengeId" to challenge.id, "expiresAt" to challenge.expiresAt.toString(), "resendAfterSeconds" to 60,
            "maskedTarget" to email.take(1) + "***@" + email.substringAfter('@'),
        )
    }

    server.route("GET", "/api/accounts/registration-verification/config") {
        obj("enabledChannels" to array(listOf("email")), "legalVersion" to legalVersion)
    }
    server.route("POST", "/api/accounts/registration-verification/send") { send("registration", it) }
    server.route("POST", "/api/accounts/recovery/email/send") { send("recovery", it) }

    server.route("POST", "/api/accounts/register/email") { request ->
        val body = request.json
        val username = body.text("username").trim()
        val email = body.text("email").trim().lowercase()
        val password = body.text("password")
        if (!Regex("[a-z][a-z0-9_]{3,23}").matches(username)) throw Failure(400, "invalid_username")
        checkPassword(password)
        if (!body.optBoolean("legalAccepted") || body.text("legalVersion") != legalVersion) throw Failure(400, "legal_acceptance_required", "请同意最新的用户协议")
        if (server.accounts.any { it.username == username }) throw Failure(409, "username_taken", "账号名已被使用")
        if (server.accounts.any { it.email == email }) throw Failure(409, "email_taken", "该邮箱已注册")
        verify("registration", email, body.text("verificationChallengeId"), body.text("verificationCode"))
        val account = createAccount(server, username, email, password)
        signedIn(account).put("recoveryKey", account.recoveryKey)
    }

    server.route("POST", "/api/accounts/recovery/email/reset") { request ->
        val body = request.json
        val email = body.text("email").trim().lowercase()
        checkPassword(body.text("newPassword"))
        verify("recovery", email, body.text("verificationChallengeId"), body.text("verificationCode"))
        val account = server.accounts.firstOrNull { it.email == email } ?: throw Failure(400, "verification_invalid", "验证码无效，请重新获取")
        account.password = body.text("newPassword")
        server.sessions.values.filter { it.accountId == account.id }.forEach { it.replaced = true }
        obj("reset" to true)
    }

    server.route("POST", "/api/accounts/register/confirm") {
        // The legacy two-step registration hands out no registration tokens here, so none can confirm.
        throw Failure(400, "invalid_registration_token", "注册已过期，请重新注册")
    }

    server.route("POST", "/api/accounts/recovery/reset") { request ->
        val body = request.json
        val account = server.account(body.text("uid").trim())
        if (account == null || account.recoveryKey != body.text("recoveryKey").trim()) throw Failure(403, "invalid_credentials")
        checkPassword(body.text("newPassword"))
        account.password = body.text("newPassword")
        account.recoveryKey = server.hex(16)
        server.sessions.values.filter { it.accountId == account.id }.forEach { it.replaced = true }
        obj("reset" to true, "uid" to account.uid, "recoveryKey" to account.recoveryKey)
    }

    server.route("POST", "/api/accounts/login") { request ->
        val body = request.json
        val identifier = body.text("identifier").trim()
        val account = server.accounts.firstOrNull {
            it.username == identifier.lowercase() || it.email == identifier.lowercase() || it.uid.equals(identifier, true)
        }
        if (account == null || account.password != body.text("password")) throw Failure(401, "invalid_credentials")
        if (account.totpSecret.isNotEmpty()) {
            val code = body.text("totpCode")
            if (code.isBlank()) throw Failure(401, "totp_required")
            if (!totpValid(account.totpSecret, code) && code !in account.backupCodes) throw Failure(401, "invalid_credentials")
            account.backupCodes -= code
        }
        signedIn(account)
    }

    server.route("POST", "/api/accounts/logout") { request ->
        request.account()
        server.sessions.remove(request.token)
        obj("ok" to true)
    }

    server.route("GET", "/api/accounts/me") { me(it.account()) }

    server.route("PATCH", "/api/accounts/me") { request ->
        val account = request.account()
        val body = request.json
        val nickname = body.text("nickname").trim()
        if (nickname.isEmpty() || nickname.length > 40 || body.text("bio").trim().length > 160) throw Failure(400, "invalid_profile", "昵称最多40字、简介最多160字")
        if (body.text("avatarDataUrl").isBlank()) throw Failure(400, "invalid_avatar", "请选择头像")
        account.nickname = nickname
        account.bio = body.text("bio").trim()
        account.avatarDataUrl = body.text("avatarDataUrl")
        account.profileSetupRequired = false
        me(account)
    }

    fun setCover(account: Account, body: JSONObject) {
        val image = body.text("imageDataUrl")
        val preset = body.text("presetId")
        if (image.isEmpty() && preset.isEmpty()) throw Failure(400, "invalid_cover", "请选择封面")
        if (image.isNotEmpty() && !image.startsWith("data:image/")) throw Failure(400, "invalid_cover", "封面格式不支持")
        account.coverImage = image
        account.coverPreset = if (image.isNotEmpty()) "" else preset
        account.coverRevision += 1
    }

    server.route("PATCH", "/api/accounts/me/cover") { request ->
        val account = request.account()
        setCover(account, request.json)
        obj("cover" to obj("presetId" to account.coverPreset, "revision" to account.coverRevision))
    }

    server.route("GET", "/api/accounts/{uid}/cover") { request ->
        request.account()
        val account = server.account(request.params.getValue("uid")) ?: throw Failure(404, "account_not_found", "账号不存在")
        obj("cover" to obj("presetId" to account.coverPreset, "revision" to account.coverRevision), "imageDataUrl" to account.coverImage)
    }

    server.route("PUT", "/api/profile") { request ->
        val account = request.account()
        val body = request.json
        val nickname = body.text("nickname").trim()
        if (nickname.isEmpty() || nickname.length > 40) throw Failure(400, "invalid_profile", "昵称最多40字")
        account.nickname = nickname
        account.bio = body.text("bio").trim()
        if (body.text("avatar").isNotEmpty()) account.avatarDataUrl = body.text("avatar")
        me(account)
    }

    server.route("PUT", "/api/profile/cover") { request ->
        val account = request.account()
        setCover(account, request.json)
        obj("cover" to obj("presetId" to account.coverPreset, "revision" to account.coverRevision))
    }

    server.route("GET", "/api/security") { security(it.account()) }
    server.route("GET", "/api/accounts/security") { obj("security" to security(it.account())) }

    server.route("POST", "/api/accounts/password") { request ->
        val account = request.account()
        checkCurrent(account, request.json.text("currentPassword"))
        checkPassword(request.json.text("newPassword"))
        account.password = request.json.text("newPassword")
        // Every other session of the account is replaced; the answer carries the new one.
        server.sessions.values.filter { it.accountId == account.id }.forEach { it.replaced = true }
        signedIn(account)
    }

    server.route("POST", "/api/accounts/totp/setup") { request ->
        val account = request.account()
        checkCurrent(account, request.json.text("currentPassword"))
        if (account.totpSecret.isNotEmpty()) throw Failure(409, "totp_already_enabled", "已启用两步验证")
        account.pendingTotpSecret = base32(ByteArray(20).also { server.random.nextBytes(it) })
        obj(
            "secret" to account.pendingTotpSecret,
            "otpauthUri" to "otpauth://totp/DRARAVAN:${account.username}?secret=${account.pendingTotpSecret}&issuer=DRARAVAN&digits=6&period=30",
        )
    }

    server.route("POST", "/api/accounts/totp/confirm") { request ->
        val account = request.account()
        if (account.pendingTotpSecret.isEmpty()) throw Failure(409, "totp_setup_required", "请先开始设置两步验证")
        checkTotp(account.pendingTotpSecret, request.json.text("code"))
        account.totpSecret = account.pendingTotpSecret
        account.pendingTotpSecret = ""
        account.backupCodes = List(8) { server.hex(5) }
        obj("security" to security(account), "backupCodes" to array(account.backupCodes))
    }

    server.route("POST", "/api/accounts/totp/disable") { request ->
        val account = request.account()
        checkCurrent(account, request.json.text("currentPassword"))
        if (account.totpSecret.isEmpty()) throw Failure(409, "totp_not_enabled", "未启用两步验证")
        checkTotp(account.totpSecret, request.json.text("code"))
        account.totpSecret = ""
        account.backupCodes = emptyList()
        obj("security" to security(account))
    }

    server.route("GET", "/api/accounts/closure") { closure(it.account()) }

    server.route("POST", "/api/accounts/closure") { request ->
        val account = request.account()
        checkCurrent(account, request.json.text("currentPassword"))
        if (request.json.text("confirmationPhrase") != "确认注销") throw Failure(400, "confirmation_mismatch", "请输入“确认注销”")
        if (account.closureRequestedAt == null) account.closureRequestedAt = Instant.now()
        closure(account)
    }

    server.route("DELETE", "/api/accounts/closure") { request ->
        val account = request.account()
        account.closureRequestedAt = null
        closure(account)
    }

    server.route("PATCH", "/api/accounts/preferences") { request ->
        val account = request.account()
        if (request.json.has("chatReadReceiptsEnabled")) account.readReceipts = request.json.getBoolean("chatReadReceiptsEnabled")
        obj("preferences" to obj("chatReadReceiptsEnabled" to account.readReceipts))
    }
}

internal fun createAccount(server: BackendServer, username: String, email: String, password: String): Account {
    var uid: String
    do uid = (1 + server.random.nextInt(99_999)).toString() while (server.accounts.any { it.uid == uid })
    return Account(uuid(), uid, username, email, password).also {
        it.recoveryKey = server.hex(16)
        server.accounts += it
    }
}

private fun base32(bytes: ByteArray): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
    return bits.chunked(5).joinToString("") { alphabet[it.padEnd(5, '0').toInt(2)].toString() }
}

/** The RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a base32 secret at [time]. */
fun totpCode(secret: String, time: Long = System.currentTimeMillis()): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val bits = secret.uppercase().map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
    val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
    val counter = java.nio.ByteBuffer.allocate(8).putLong(time / 30_000).array()
    val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(counter)
    val offset = hash.last().toInt() and 0x0f
    val value = java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
    return "%06d".format(value % 1_000_000)
}

private fun totpValid(secret: String, code: String): Boolean {
    val now = System.currentTimeMillis()
    return listOf(-30_000L, 0L, 30_000L).any { totpCode(secret, now + it) == code.trim() }
}
